package prirotor.server.impl;

public interface DatasetSource {
   /**
    * Opens the dataset with the given key and index.
    */
   public Url openDataset(String key, int index);
}
