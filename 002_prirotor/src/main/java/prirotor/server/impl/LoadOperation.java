package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

/**
 * Operation that passes a named dataset of the request on to the result.
 */
public final class LoadOperation extends BaseOperation {
    /** The contained dataset. */
    private final DataSet dataSet;
    
    /**
     * Construct a LoadOperation.
     * 
     * @param request The OperationRequest.
     * @throws ServerException if any problems occur with parameters.
     */
    public LoadOperation(OperationRequest request) throws ServerException {
        // The null check covers a named dataset that is not present in the request.
        this.dataSet = this.requireDataSet("dataset", request);
        if (this.dataSet == null) {
            throw new InvalidRequestException("Dataset named " + request.getParameter("dataset")
                                        + " not found in Load operation.");
        }
    }
    
    @Override
    public String getOperationName() {
        return "Load";
    }
    
    @Override
    public OperationResult execute() throws ServerException {
        // The dataset passes through unchanged.
        return new OperationResult(this.dataSet);
    }
    
    @Override
    public OperationResult buildResult() throws ServerException {
        // The build step yields an empty result, without the dataset.
        return new OperationResult();
    }
}
