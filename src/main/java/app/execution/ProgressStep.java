/*
 * Immutable pair of a progress step's message and its weight.
 */
package app.execution;

class ProgressStep {

	public final String message;
	public final double weight;

	public ProgressStep(String msg, double p) {
		message = msg;
		weight = p;
	}

}
