/*
 * Pairs a source string with a target string and the Result.Action status for that mapping; the
 * constructor sets all three once, and the getters return them.
 */
package app.execution;

import records.Result;

public class MappingOutcome{
    private final String source;
    private final String target;
    private final Result.Action status;

    public MappingOutcome(String source, String target, Result.Action status){
        // The constructor stores its arguments without checks or conversion.
        this.source=source; this.target=target; this.status=status;
    }

    public String getSource(){return this.source;}
    public String getTarget(){return this.target;}
    public Result.Action getStatus(){return this.status;}
}
