/*
 * Writes one set of records into a target form through a migration runner and keeps a running
 * tally of outcomes across repeated sets. The constructor checks the target form, derives a
 * progress weight from the field-mapping count and builds a runner. setEntries must be called
 * before each execute, because it rebuilds the runner and starts it on that set's target records.
 * execute calls process() until the runner finishes, retries connection failures, and may pause
 * for the business-hours policy. After each pass it feeds written records into the ID mapping
 * cache and the outcome map, then adds the runner's counts to the cumulative and per-set fields.
 */
package app.deletion;

import app.execution.MappingOutcome;
import app.execution.ExecutionTask.TaskMessage;
import app.form.Form;
import app.migrate.BatchMigrationTask;
import app.migrate.MigrationBatchTask;
import app.migrate.MigrationTask;
import keycache.BaseCache;
import keycache.CacheNames;
import keycache.KeyMappingCache;
import mapping.DataMappingDefinition;
import mapping.DataMappingDefinition.BusinessHoursRestriction;
import migration.MigrationServer;
import migration.ServerConnectException;
import migration.error.FatalMigrationException;
import migration.error.MappingTerminatedException;
import migration.error.MigrationException;
import migration.error.MigrationException.ErrorLevel;
import records.Record;
import records.RecordSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UpdateStep extends EntryStep {

	/**
	 * BATCH_RATIO and BATCH_OFFSET feed only statusToText. For example, 120 field mappings give
	 * 120 * 0.1 + 5 = 17.
	 */
	public static final double BATCH_RATIO = 0.1;
	public static final int BATCH_OFFSET = 5;

	private final List<String> targetFieldNames;

	private RecordSet sourceEntries;
	private RecordSet targetEntries;
	public final Form targetForm;
	public final Form sourceForm;
	public final BusinessHoursRestriction businessHoursPolicy;
	/**
	 * Keyed by each outcome's target value, and outcomes with a null target are not stored. The
	 * map is dropped by cleanup and recreated by reset.
	 */
	private Map<String, MappingOutcome> migrationRecords = null;
	

	/**
	 * Used only as the progress weight returned by getItemWeight. It is never passed to the
	 * runner.
	 */
	private int batchSize = 0;
	private MigrationTask batchRunner;
	/**
	 * The plain counters accumulate across every set until reset(). The batch counters hold only
	 * the last set's results and are zeroed by setEntries.
	 */
	public int createdCount = 0;
	public int updatedCount = 0;
	public int errorCount = 0;
	public int warningCount = 0;
	public int skippedCount = 0;
	public int batchCreatedCount = 0;
	public int batchUpdatedCount = 0;
	public int batchErrorCount = 0;
	public int batchWarningCount = 0;
	public int batchSkippedCount = 0;

	public UpdateStep(DataMigrateStep parent, DataMappingDefinition def, List<String> targetFieldNames) throws Exception {
		super(parent, MigrationStep.StepType.DATA_UPDATE, def);
		targetForm = def.findTargetForm();
		// A form the connection does not support is still accepted when it is virtual.
		if (!targetConnection.supportsTargetForm(targetForm) && !targetForm.isVirtual()) {
			throw new Exception(String.format(targetObjectCache.resolve("[#Form#] '%s' cannot be used as a target form."), def.getTargetForm()));
		}
		sourceForm = def.findSourceForm();
		businessHoursPolicy = def.getBusinessHoursOption();
		
		statusToText(def.getFieldMappings().getCount());
		this.targetFieldNames = targetFieldNames;
		// Building a runner here means batchRunner is never null, even before setEntries runs.
		// cleanup relies on this when it calls abort().
		createBatchRunner(targetFieldNames);
		migrationRecords = new HashMap<>(1000);
	}

	private void createBatchRunner(List<String> targetFieldIds) throws Exception {
		if (targetConnection.isBatchCapable()) {
			batchRunner = new BatchMigrationTask(targetConnection, targetForm, targetFieldIds, 
					targetConnection.getMaxFormLength(),
					migrationOptions, definition.getMigrateMethod(),
					definition.getCreateOption(), definition.getUpdateOption(), definition.getMigrateOptionArray());
		} else {
			// Connections without batch support get a MigrationBatchTask, which receives a fixed
			// 10 where the batch runner receives the connection's maximum form length.
			batchRunner = new MigrationBatchTask(targetConnection, targetForm, targetFieldIds, 10,
					migrationOptions, definition.getMigrateMethod(),
					definition.getCreateOption(), definition.getUpdateOption(), definition.getMigrateOptionArray());
		}
	}

	public void setEntries(RecordSet sourceRecords, RecordSet targetRecords) throws Exception {
		this.targetEntries = targetRecords;
		this.sourceEntries = sourceRecords;
		// the target server holds the migration target of the last form prepared: prepare this one's again
		createBatchRunner(targetFieldNames);
		// The per-set counters are cleared after the runner starts, so they never carry over the
		// previous set's values.
		batchRunner.start(targetRecords);
		batchCreatedCount = 0;
		batchUpdatedCount = 0;
		batchErrorCount = 0;
		batchWarningCount = 0;
		batchSkippedCount = 0;
	}

	private void statusToText(int fieldCount) {
		// The result is never below 10. For example, 30 mappings give (int) 3.0 + 5 = 8, which is
		// raised to 10.
		batchSize = Integer.max(10, (int) (fieldCount * BATCH_RATIO) + BATCH_OFFSET);
	}

	@Override
	public double getItemWeight() {
		return batchSize;
	}

	@Override
	public boolean execute() throws Exception {
		// With no target records, the step skips the runner and the caches and reports success
		// straight away.
		if (targetEntries.size() == 0) {
			updateProgress(0, String.format("Migration Complete (no entries)"));
			return true;
		}
		BaseCache idMappingCache;
		// In trace mode the runner is capped at 50 records. Reaching that cap is reported through
		// isLimitReached after the loop.
		if (context.traceEnabled) {
			batchRunner.setMaxRecords(50);
		}
		try {
			// A failure to get the cache is raised as a mapping-level error before any record is
			// processed.
			idMappingCache = this.idMappingCache.getCache(parentStep.definition.getIdentifier());
		} catch (Exception ex) {
			throw createException(ErrorLevel.MAPPING_LEVEL, String.format("Failed to retrieve ID Mapping Cache%n%s", ex.getMessage()), null, ex);
		}
		// Once the business-hours check returns 2 (overridden), it is not run again for later
		// passes. Otherwise it runs before every pass.
		boolean businessHourCheckCntDown = false;
		int retryCnt = 0;
		Exception fatalException = null;
		try {
			while (!batchRunner.isFinished()) {
				if (!businessHourCheckCntDown) {
					if (checkBusinessHours() == 2)
						businessHourCheckCntDown = true;
				}
				checkCancelled();
				Exception err;
				try {
					err = null;
					batchRunner.process();
					// A flush follows only a successful pass that came after one or more
					// connection retries.
					if (retryCnt > 0) {
						flush();
					}
					retryCnt = 0;
					
				} catch (Exception ex) {					
					err = ex;
				}
				// The ID cache is updated even when process() threw, so records written before the
				// failure are still cached.
				updateIdCache(batchRunner.entryIterator(), idMappingCache);
				updateProgress(batchRunner.getProcessedCount(), batchRunner.getStatusMessage());
				// The cumulative fields are updated only after the loop, so the live tally adds
				// them to the runner's current counts.
				logMessage(describeCounts(
						createdCount + batchRunner.getCreatedCount(),
						updatedCount + batchRunner.getUpdatedCount(),
						skippedCount + batchRunner.getSkippedCount(),
						warningCount + batchRunner.getWarningCount(),
						errorCount + batchRunner.getErrorCount()));
				if (err != null) {
					
					if (err instanceof ServerConnectException) {
						ServerConnectException ex = (ServerConnectException)err;
						retryCnt++;
						// RETRY goes back to process() with a higher retryCnt, and ABORT raises a
						// fatal exception. Any other answer leaves the switch and the loop
						// continues without resetting retryCnt.
						switch (handleConnectionError("Connection Error While Migrating Record", ex, retryCnt)) {
						case RETRY:
							if (batchRunner.getLastFailedEntry() == null) {
								
								logError(String.format("Error while migrating batch. Retry [%d]...%n%s",
										retryCnt, err.getMessage()));								
							} else {
								logError(String.format("Error while migrating source entry %s. Retry [%d]...%n%s",
										batchRunner.getLastFailedEntry().getKeyRef(), retryCnt, err.getMessage()));
							}
							continue;
						case ABORT:
							if (batchRunner.getLastFailedEntry() == null) {
								throw createException(ErrorLevel.FATAL, String.format(
										"User Aborted: Failed to create records on %s after %d attempts%n%s",
										targetForm.toString(), retryCnt, err.getMessage()), null, (ServerConnectException) err);
							}
							throw createException(ErrorLevel.FATAL, String.format(
									"User Aborted: Failed to create record on %s for source entry %s after %d attempts%n%s",
									targetForm.toString(), batchRunner.getLastFailedEntry().getKeyRef(), retryCnt, err.getMessage()), null,
									(ServerConnectException) err);
						default:
							break;
						}
					} else {
						// Errors other than connection errors reach the outer catch and end the
						// loop.
						throw err;
					}
				}

			}
		} catch (Exception ex) {
			// The failure is held back so that the caching and counting below still run on a
			// failed set.
			fatalException = ex;
		}
		context.getRecordCache().collectValues(parentStep.definition.getIdentifier(), sourceEntries);
		// After the loop, duplicate records that have no entry id get one from the ID cache.
		updateTargetIds(targetEntries, idMappingCache);
		skippedCount += batchRunner.getSkippedCount();
		errorCount += batchRunner.getErrorCount();
		warningCount += batchRunner.getWarningCount();
		updatedCount += batchRunner.getUpdatedCount();
		createdCount += batchRunner.getCreatedCount();
		batchCreatedCount = batchRunner.getCreatedCount();
		batchUpdatedCount = batchRunner.getUpdatedCount();
		batchErrorCount = batchRunner.getErrorCount();
		batchWarningCount = batchRunner.getWarningCount();
		batchSkippedCount = batchRunner.getSkippedCount();
		if (batchRunner.getWarningCount() > 0) {
			logInfo(String.format("%d Warnings were reported in a batch of updates", batchRunner.getWarningCount()));
		}
		if (batchRunner.getErrorCount() > 0) {
			logInfo(String.format("%d Errors were reported in a batch of updates", batchRunner.getErrorCount()));
		}
		if (fatalException != null) {
			// A MappingTerminatedException, thrown when business hours cause a skip, is only
			// logged, and the step still returns true. Any other failure is rethrown after the
			// counts are recorded.
			if (fatalException instanceof MappingTerminatedException) {
				parentStep.getLogger().record(fatalException);
			} else {
				throw fatalException;
			}
		} else if (batchRunner.isLimitReached()) {			
			// Reached only without a failure, when the runner stopped at a record cap such as the
			// trace limit.
			parentStep.logInfo(String.format("[%s] %s", parentStep.definition.getIdentifier(), batchRunner.getStatusMessage()));
		}
		return true;
	}

	
	@Override
	protected MigrationException createException(ErrorLevel eType, String msg, String sourceRef,
			Throwable error) {
		return buildException(eType, this.getStepName(), msg, this.sourceForm.toString(), this.targetForm.toString(), sourceRef, error);
	}

	
	@Override
	public String getStepName() {
		return "Update";
	}

	public RecordSet getTargetEntries() {
		return targetEntries;
	}
	

	@Override
	public String toString() {
		return String.format("%s step [%s->%s]", getStepName(), sourceForm.toString(), targetForm.toString());
	}

	
	@Override
	protected void cleanup() {
		targetEntries = null;
		migrationRecords = null;
		// The runner is aborted and the record sets are released. After this, getMigrationRecords
		// returns null.
		batchRunner.abort();
		sourceEntries = null;
		targetEntries = null;
	}

	
	@Override
	public void reset() throws Exception {
		super.reset();
		createdCount = 0;
		updatedCount = 0;
		skippedCount = 0;
		warningCount = 0;
		errorCount = 0;
		// The per-set counters are left alone here, because setEntries clears them.
		migrationRecords = new HashMap<>(1000);
	}

	// Returns 2 when the business hours restriction was overridden, otherwise -1
	private int checkBusinessHours() throws Exception {
		// Returns -1 both when no restriction applies and when business hours are not active, so
		// execute keeps checking on every pass.
		if (businessHoursPolicy == BusinessHoursRestriction.NONE)
			return -1;
		try {
			boolean retry;
			do {
				retry = false;
				boolean isUserPromptedOverride = false;
				
				if (project.getBusinessHours().isActive(targetConnection)) {
					int rslt;
					// ABORT, SKIP and OVERRIDE map directly to -1, 0 and 2. Any other action asks
					// the user and uses the status that comes back.
					switch (migrationOptions.getMigrationAction()) {
						case ABORT:
							rslt = -1;
							break;
						case SKIP:
							rslt = 0;
							break;
						case OVERRIDE:
							rslt = 2;
							break;
						default:
							isUserPromptedOverride = true;
							context.getCurrentTask().messageProperty.setValue(context.getCurrentTask().newMessage("Migration Within Business Hours Detected", 
									String.format("Migration is being initiated during Business Hours. Migration of records to target '%s' are not permitted during business hours.\n\n How do you want to proceed?", targetForm.getName()), 7));
							rslt = ((TaskMessage) context.getCurrentTask().messageProperty.getValue()).getStatus();
							break;
					}
					// Status 1 runs the loop again and re-checks whether business hours are still
					// active. A status with no matching case ends the loop and returns -1.
					switch (rslt) {
					case -1:
						String msg = String.format("Abort initiated following attempt to migrate to target '%s' during Business Hours",targetForm.getName());
						context.logFailure(msg);
						throw new FatalMigrationException(getStepName(), msg, null);
					case 0:
						context.logWarn("Migration attempted during business hours");
						throw new MappingTerminatedException(
								"Migration attempted during business hours. Any remaining migrations for this form mapping have been skipped", getStepName(),
								targetForm.getName(), sourceForm.getName(),	null);
					case 1:
						retry = true;
						break;
					case 2:
						if (isUserPromptedOverride) {
							context.logInfo("Business Hours Restriction has been overridden following user input");
						} else {
							context.logInfo("Business Hours Restriction has been overridden.");
						}
						return 2;
					}
					
				}
			} while (retry);
			return -1;
		} catch (FatalMigrationException | MappingTerminatedException ex) {
			// The abort and skip exceptions pass through unchanged so that execute can tell them
			// apart. Any other failure is wrapped with a business-hours message.
			throw ex;
		} catch (Exception ex) {
			throw new Exception(String.format("Failure during Business Hours Check\n%s", ex.getMessage()), ex);
		}
	}

	public Map<String, MappingOutcome> getMigrationRecords() {
		if (migrationRecords == null)
			return null;
		// Callers get a read-only view of the live map, not a copy.
		return Collections.unmodifiableMap(migrationRecords);
	}

	private void updateIdCache(Iterator<Record> entries, BaseCache idMappingCache) {
		MappingOutcome rslt;
		while (entries.hasNext()) {
			Record rec = entries.next();
			// Only records that were written and have a key reference are stored, and only when a
			// cache exists. A failed store marks the record with a warning, logs an entry-level
			// error and moves on to the next record.
			if (rec.isWritten() && rec.getKeyRef() != null && idMappingCache != null) {
				
				try {
					idMappingCache.store(rec.getKeyRef(), rec);
				} catch (Exception ex) {
					String msg = String.format("entry %s was created/updated, but Id Mapping Cache could not be updated." +
					" WARNING: This situation, if not rectified manually can lead to incorect references to this record or a duplicate entry being created on subsequent runs of this project%n%s", rec.getEntryId(), rec.getKeyRef(), ex.getMessage());
					logInfo(msg);
					rec.setWarning(ex.getMessage());
					context.getLogger().log(createException(ErrorLevel.ENTRY_LEVEL, msg, null, ex));
				}				
			} 
			// An outcome is recorded for every record the iterator returns, whether or not it was
			// written.
			rslt = new MappingOutcome(rec.getKeyRef(), rec.getEntryId(), rec.getResult().getAction());
			if (rslt.getTarget() != null) {
				migrationRecords.put(rslt.getTarget(), rslt);
			}
		}
	}

	private MigrationServer.MigrationMethod resolveBusinessHoursMode() {
		// The definition's method is used unless it is DEFAULT, in which case the migration
		// options decide.
		MigrationServer.MigrationMethod mode = definition.getMigrateMethod();
		if (mode == MigrationServer.MigrationMethod.DEFAULT)
			mode = migrationOptions.getMigrateMethod();	
		return mode;
	}
	
	private void updateTargetIds(RecordSet records, BaseCache idCache) {
		if (idCache == null)
			return;
		// Caches that are neither KeyMappingCache nor CacheNames are ignored, and their records
		// keep their current entry ids.
		if (idCache instanceof KeyMappingCache) {
			fillTargetIds(records, (KeyMappingCache) idCache);
		} else {
			if (idCache instanceof CacheNames) {
				fillTargetIdsLegacy(records, (CacheNames) idCache);
			}
		}
	} 
	
	private void fillTargetIds(RecordSet records, KeyMappingCache mappingCache) {
		if (mappingCache == null)
			return;
		for (Record rec: records.entryCollection( )) {
			// Only duplicate records that have a source id but no entry id are looked up.
			if (rec.isDuplicate() && rec.getEntryId() == null && rec.getSourceId() != null) {
				try {
					rec.setEntryId(mappingCache.lookupTargetId(rec.getSourceId(), true));
				} catch (Throwable ex) {
					// a failed lookup leaves the entry id unset
				}
			}
		}
	}
	
	private void fillTargetIdsLegacy(RecordSet records, CacheNames mappingCache) {
		if (mappingCache== null)
			return;
		for (Record rec: records.entryCollection( )) {
			if (rec.isDuplicate() && rec.getEntryId() == null && rec.getSourceId() != null) {
				try {
					// Same selection as fillTargetIds, but the lookup uses the CacheNames
					// findTargetId call.
					rec.setEntryId(mappingCache.findTargetId(rec.getSourceId()));
				} catch (Throwable ex) {
					// a failed lookup leaves the entry id unset
				}
			}
		}
	}
	
	/**
	 * Joins the non-zero cumulative counts and then strips the leading ", ". For example, 3
	 * created and 1 error give "Created: 3, Errors: 1". Errors are listed before warnings.
	 */
	public String describeProgress() {
		StringBuilder sb = new StringBuilder();
				
		if (createdCount > 0) {
			sb.append(", Created: " ).append(createdCount);
		}
		if (updatedCount > 0) {
			sb.append(", Updated: " ).append(updatedCount);
		}
		if (skippedCount > 0) {
			sb.append(", Skipped: " ).append(skippedCount);
		}
		if (errorCount > 0) {
			sb.append(", Errors: " ).append(errorCount);
		}
		if (warningCount > 0) {
			sb.append(", Warnings: " ).append(warningCount);
		}
		if (sb.length() > 0) {
			return sb.substring(2);
		}
		return "No records processed";
	}
	
	/**
	 * Uses the same format as describeProgress, but for the counts passed in. execute passes these
	 * as running totals while the loop is still going.
	 */
	public String describeCounts(int created, int updated, int skipped, int warnings, int errors) {
		StringBuilder sb = new StringBuilder();
				
		if (created > 0) {
			sb.append(", Created: " ).append(created);
		}
		if (updated > 0) {
			sb.append(", Updated: " ).append(updated);
		}
		if (skipped > 0) {
			sb.append(", Skipped: " ).append(skipped);
		}
		if (errors > 0) {
			sb.append(", Errors: " ).append(errors);
		}
		if (warnings > 0) {
			sb.append(", Warnings: " ).append(warnings);
		}
		if (sb.length() > 0) {
			return sb.substring(2);
		}
		return "No records processed";
	}

}
