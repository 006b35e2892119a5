/*
 * Drives an end-to-end test of a BasicStore. The constructor builds an XML config, creates the
 * store (carrying on if it already exists), opens it, and starts threadCount threads. Each thread
 * runs the record tests in run(): append, read back, delete, continue, close and update records.
 * The constructor then polls until every thread has bumped threadDone, closes the store, verifies
 * and resets it, and prints status lines. Threads share basicStore, config, sessionId and the
 * threadDone counter. Most hard failures call System.exit rather than throwing.
 */
package landavio.store.ut;

import landavio.store.BasicRecord;
import landavio.store.BasicStore;
import landavio.store.InitializationException;
import landavio.store.PersistentStore;
import landavio.store.StorageException;
import landavio.store.StoreAlreadyExistsException;
import landavio.store.StoreAlreadyOpenException;

/**
 * This class is used to test a basic store by itself.
 *
 */

public class BasicStoreUT implements Runnable{

  /**
   * Assigned in the constructor before any thread starts; every test thread calls into this one
   * instance.
   */
  BasicStore basicStore = null;
  String sessionId = null;
  String config = null;
  /**
   * Incremented under synchronized(this) at the end of run() and read without a lock by the
   * constructor's polling loop; volatile makes the increments visible there.
   */
  volatile int threadDone = 0;
  /**
   * With more than one thread, all threads append into the same store, but each keeps its own
   * local recordIds array.
   */
  int threadCount = 1;
  int numRecords = 10;
  /**
   * 869 bytes, below the 1024 block-size value written into the config.
   */
  int recordSize = 869;

  /**
   * This method is used to run the ut from the command line.
   */

  public static void main(String[] argv){
    new BasicStoreUT(argv);
  }

  /**
   * Constructor that runs the whole test.
   */

  public BasicStoreUT(String[] argv){
    try{

      // The session id is the class name, so a later run of this class matches the session
      // recorded for a store left open; the StoreAlreadyOpenException handler relies on that to
      // decide whether to reset.
      sessionId = this.getClass().getName();

      //create the store

      String name = "basicStore";
      String path = ".";
      // This exact string is passed again to PersistentStore.resetStore, isStoreOpen, verifyStore
      // and getStoreSessionId later on.
      config = new StringBuffer().
                     append("<landavio-store name=\"").append(name).
                     append("\" path=\"").append(path).
                     append("\">").
                   append("\n  <data-file>").
                     append("\n   <block-size value=\"1024\"/>").
                     append("\n   <extent-size value=\"10\"/>").
                     append("\n   <max-size value=\"100\"/>").
                     append("\n   <initial-size value=\"10\"/>").
                     append("\n   <allow-expansion value=\"true\"/>").
                   append("\n  </data-file>").
                 append("\n</landavio-store>").toString();

      String store = "<landavio-store-type class=\"landavio.store.BasicStore\">" + "\n" +
                     "</landavio-store-type>";

      System.out.println("Creating new store");

      // An existing store is not fatal; the test opens it as is, so records from earlier runs may
      // still be in it.
      try{
        PersistentStore.createStore(config,store,null);
      }
      catch(StoreAlreadyExistsException e){
        System.out.println("Store already exists");
      }
      catch(InitializationException e){
        e.printStackTrace();
        System.exit(1);
      }

      //create the basic store object

      basicStore = new BasicStore();

      System.out.println("Attempting to open store");

      try{
        // The first open skips verification; only the recovery path below reopens with
        // verification enabled.
        boolean verifyStore = false;
        //open the store
        basicStore.openStore(name,path,sessionId,verifyStore);
      }
      catch(StoreAlreadyOpenException e){
        // If the store was left open under this same session id, it is reset and reopened;
        // otherwise the handler only prints and execution continues to the thread start.
        System.out.println("The store is already open by [" + basicStore.getSessionId() + "].");
        //check if I own the store
        if (sessionId.equals(basicStore.getSessionId())){
          System.out.println("I own the store, so I am resetting it");
          PersistentStore.resetStore(config);
          try{
            //reopen the store properly
            basicStore.openStore(name,path,sessionId,true);
          }
          catch(Exception f){
            f.printStackTrace();
            System.exit(1);
          }
        }
      }
      catch(InitializationException e){
        e.printStackTrace();
        System.exit(1);
      }
      catch(StorageException e){
        e.printStackTrace();
        System.exit(1);
      }

      //now do the test

      for (int i = 0; i < threadCount; i++){
        // Each thread runs this same object's run(), so they share basicStore and increment the
        // same threadDone.
        new Thread(this).start();
      }

      //wait until all of the threads have flagged they are done

      while (threadDone < threadCount){
        // Polls every 500 ms; the loop ends only when run() has incremented threadDone once per
        // started thread.
        Thread.sleep(500);
      }

      System.out.println("Attempting to close store");

      basicStore.closeStore(sessionId,false);

      // Printed as true when the store reports closed after closeStore.
      System.out.println("Store open test status=" + !PersistentStore.isStoreOpen(config));
      // The verification result counts as passing only when verifyStore returns 0.
      System.out.println("Bad blocks test status=" + (PersistentStore.verifyStore(config,true) == 0));
      System.out.println("Store open test status=" + !PersistentStore.isStoreOpen(config));

      System.out.println("Attempting to reset store");

      PersistentStore.resetStore(config);

      System.out.println("Store open test status=" + !PersistentStore.isStoreOpen(config));
      // After a reset the store is expected to have no session id, so a null result prints true.
      System.out.println("Session id test status=" + (PersistentStore.getStoreSessionId(config) == null));
    }
    catch(Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Runs the record tests against the open store.
   */

  public void run(){
    try{

      System.out.println("Attempting to write to store");

      //append numRecords into the store

      byte[] record = new byte[recordSize];
      // Indexed by i and reused by the read, length and delete loops below.
      long[] recordIds = new long[numRecords];

      for (int i = 0; i < numRecords; i++){
        //create a record
        for (int j = 0; j < recordSize; j++){
          // Record i is filled with the value i + 1, so record 0 holds all 1s and record 9 all
          // 10s, which lets the read loop detect a record returned under the wrong id.
          record[j] = (byte)(i + 1);
        }
        //now add the record to memory
        try{
          recordIds[i] = basicStore.appendRecord(record);
          // The cast applies to i before the addition, so this prints the int i + 1, matching the
          // fill value for small i.
          System.out.println("Added a record of length " + recordSize + ", record id is " + recordIds[i] + " data is " + ((byte)i + 1));
        }
        catch(StorageException e){
          e.printStackTrace();
          System.exit(1);
        }
      }

      System.out.println("Attempting to read from store");

      //now read the records back

      BasicRecord r = new BasicRecord();
      boolean found;
      byte[] recordData;

      for (int i = 0; i < numRecords; i++){
        // The stored length is checked through getRecordLength before the record is read.
        System.out.println("Length retrieval test=" + (basicStore.getRecordLength(recordIds[i]) == recordSize ? "passed" : "FAILED"));
        r.setRecordId(recordIds[i]);
        // A false result breaks out of verification but the test still continues to the delete
        // phase.
        found = basicStore.readRecord(r);
        if (!found){
          System.out.println("Retrieval of id " + recordIds[i] + " FAILED");
          break;
        }
        System.out.println("Retrieval of id " + recordIds[i] + " successful");
        recordData = r.getRecordData();
        if (recordData == null){
          System.out.println("Record data is null");
          break;
        }
        if (recordData.length != recordSize){
          System.out.println("Record size is incorrect [" + recordData.length + "] expecting " + recordSize);
          break;
        }
        System.out.println("Record size is valid");
        int j;
        // j reaches recordSize only if every byte matched, because any mismatch exits the JVM.
        for (j = 0; j < recordSize; j++){
          if (recordData[j] != (byte)(i + 1)){
            System.out.println("Record data[" + j + "] has bad value [" + recordData[j] + "] expecting " + ((byte)i + 1));
            System.exit(1);
          }
        }
        if (j == recordSize){
          System.out.println("Record data is valid");
        }
      }

      System.out.println("Attempting to delete from store");

      //delete every other record

      long lastDeleted = 0;
      for (int i = 0; i < numRecords; i++){
        // True only for odd i; with 10 records this removes indices 1, 3, 5, 7 and 9, leaving
        // lastDeleted as recordIds[9].
        if ((i/2)*2 != i){
          r.setRecordId(recordIds[i]);
          lastDeleted = recordIds[i];
          basicStore.removeRecord(r);
        }
      }

      System.out.println("Attempting to delete a non existant record");

      //delete the last record again to make sure it fails

      try{
        // Removing an id that was already removed is expected to throw StorageException; returning
        // normally counts as a failure.
        r.setRecordId(lastDeleted);
        basicStore.removeRecord(r);
        System.out.println("Duplicate delete test FAILED");
        System.exit(1);
      }
      catch(StorageException e){
        //this should happen
      }

      System.out.println("Testing record continuation");

      //now try to continue a record and close it

      for (int j = 0; j < recordSize; j++){
        record[j] = (byte)1;
      }
      
      long continueId = -1;

      try{
        // Appends with the extra true argument, starting a record that is extended by the
        // continueRecord calls below.
        continueId = basicStore.appendRecord(record,true);
        System.out.println("Added a record of length " + recordSize + ", record id is " + continueId + " data is " + 1);
      }
      catch(StorageException e){
        e.printStackTrace();
        System.exit(1);
      }

      //now add a huge record

      byte[] hugeRecord = new byte[1000000];
      // A zero-filled 1,000,000-byte record is appended between the start of the continued record
      // and its continuations.
      long hugeRecordId = basicStore.appendRecord(hugeRecord);
      System.out.println("Appended a record of length " + hugeRecord.length);
      
      for (int j = 0; j < recordSize; j++){
        record[j] = (byte)2;
      }

      try{
        // Appends bytes 0 through recordSize of record to the open record identified by
        // continueId.
        basicStore.continueRecord(continueId,record,0,recordSize,true);
        System.out.println("Continued a record of length " + recordSize + " data is " + 2);
      }
      catch(StorageException e){
        e.printStackTrace();
        System.exit(1);
      }

      for (int j = 0; j < recordSize; j++){
        record[j] = (byte)3;
      }

      try{
        basicStore.continueRecord(continueId,record,0,recordSize,true);
        System.out.println("Continued a record of length " + recordSize + " data is " + 3);
      }
      catch(StorageException e){
        e.printStackTrace();
        System.exit(1);
      }

      System.out.println("Testing to retrieve a record that has not yet been closed");

      r.setRecordId(continueId);
      // The continued record has not been closed yet, so a successful read here is reported as a
      // failure.
      found = basicStore.readRecord(r);
      if (found){
        System.out.println("Early retrieval of continued id " + continueId + " FAILED");
        System.exit(1);
      }
      else{
        System.out.println("Early retrieval of continued id " + continueId + " passed");
      }

      System.out.println("Closing continued record");

      // Only after closeRecord is the continued record expected to be readable in full.
      basicStore.closeRecord(continueId);

      //delete the huge record
      
      BasicRecord huge = new BasicRecord();
      huge.setRecordId(hugeRecordId);
      // The huge record is removed before the continued record is read back.
      basicStore.removeRecord(huge);

      r.setRecordId(continueId);

      found = basicStore.readRecord(r);
      if (found){
        System.out.println("Retrieval of continued id " + continueId + " successful");
        recordData = r.getRecordData();
        if (recordData == null){
          System.out.println("Continued record data is null");
          System.exit(1);
        }
        // Expects 3 × 869 = 2607 bytes: the initial append plus two continuations.
        if (recordData.length == recordSize * 3){
          System.out.println("Continued record size is valid");
        }
        else{
          System.out.println("Continued record size is incorrect [" + recordData.length + "] expecting " + (recordSize * 3));
          System.exit(1);
        }
        int j;
        // j carries over from one loop to the next, checking the 1s, 2s and 3s segments in append
        // order.
        for (j = 0; j < recordSize; j++){
          if (recordData[j] != (byte)1){
            System.out.println("Continued record data[" + j + "] has bad value [" + recordData[j] + "] expecting " + 1);
            System.exit(1);
          }
        }
        for (; j < recordSize * 2; j++){
          if (recordData[j] != (byte)2){
            System.out.println("Continued record data[" + j + "] has bad value [" + recordData[j] + "] expecting " + 2);
            System.exit(1);
          }
        }
        for (; j < recordSize * 3; j++){
          if (recordData[j] != (byte)3){
            System.out.println("Continued record data[" + j + "] has bad value [" + recordData[j] + "] expecting " + 3);
            System.exit(1);
          }
        }
        if (j == recordSize * 3){
          System.out.println("Continued record data is valid");
        }
      }
      else{
        System.out.println("Retrieval of continued id " + continueId + " FAILED");
        System.exit(1);
      }
      
      System.out.println("Testing update of record");
      
      //first add the record to be updated
      
      for (int i = 0; i < record.length; i++){
        // record still holds the 3s from the last continuation, so it is refilled with 1s before
        // being appended.
        record[i] = 1;
      }
      
      long toUpdateId = basicStore.appendRecord(record);
      
      //now read the record
      
      r = new BasicRecord();
      r.setRecordId(toUpdateId);
      // The boolean result is not checked here; the comparison below relies on getRecordData.
      basicStore.readRecord(r);
      
      //compare
      
      recordData = r.getRecordData();
      
      if (recordData.length != record.length){
        System.out.println("Update record FAILED on initial read: recovered record is of a different length");
        System.exit(1);
      }
      
      for (int i = 0; i < record.length; i++){
        if (record[i] != recordData[i]){
          System.out.println("Update record FAILED on initial read: recovered record has different data");
          System.exit(1);
        }
      }
      
      //make the record different length than the original
      
      int newLength = recordSize * 2;
      
      // The replacement is 1738 bytes, twice the original length, so the update has to store a
      // longer record than the one it replaces.
      record = new byte[newLength];
      
      //change the record value
      
      for (int i = 0; i < record.length; i++){
        record[i] = 2;
      }
      
      //now update the record
      
      basicStore.updateRecord(toUpdateId,record,0,record.length);
      
      // A fresh BasicRecord is used so data left from the first read cannot mask the result of the
      // update.
      r = new BasicRecord();
      r.setRecordId(toUpdateId);
      basicStore.readRecord(r);
      
      //compare
      
      recordData = r.getRecordData();
      
      if (recordData == null){
        System.out.println("Update record FAILED on second read: recovered record data is null");
        System.exit(1);
      }
      
      if (recordData.length != record.length){
        System.out.println("Update record FAILED on second read: recovered record is of a different length");
        System.exit(1);
      }
      
      for (int i = 0; i < record.length; i++){
        if (record[i] != recordData[i]){
          System.out.println("Update record FAILED on second read: recovered record has different data");
          System.exit(1);
        }
      }
      
      //test successful
      
      System.out.println("Update record test passed");
        
      // The store is still open at this point, so both lines are expected to print true.
      System.out.println("Store open test status=" + PersistentStore.isStoreOpen(config));
      System.out.println("Session id test status=" + sessionId.equals(PersistentStore.getStoreSessionId(config)));
    }
    catch(Exception e){
      e.printStackTrace();
    }
    // Outside the try, so threadDone advances even when a test step throws; paths that call
    // System.exit end the JVM instead.
    synchronized(this){
      threadDone++;
    }
  }


}
