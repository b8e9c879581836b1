package prirotor.server.impl;

/**
 * Exception for determining that the datset or rowcount is too high.
 */
public final class DatasetLimitException extends DataSetException {
	/**
	 * Creates a DatasetLimitException
	 * 
	 * @param isRowLimit
	 * @param datasetName
	 * @param limit
	 */
	public DatasetLimitException(boolean isRowLimit, String datasetName, int limit) {
		super("Too " + (isRowLimit ? "many rows in dataset " : "large dataset ") + datasetName + ". Maximum allowed is "
				+ limit + (isRowLimit ? " rows." : " bytes."));
		// Row and size limit errors carry code 471 so callers can tell them from other dataset
		// errors.
		statusCode = 471;
	}

	public DatasetLimitException() {
		super();
	}
}
