/*
 * Runs a single-session test of PersistentQueue. The constructor creates or reuses an on-disk
 * store from an XML config, opens it under the class name as session id, and starts threadCount
 * worker threads that all run run() against the shared pQueue. Each worker appends ten records and
 * reads them back, checking length and order. It removes every other record and hands the rest
 * back, then builds a three-part continued record that must stay unreadable until closeRecord is
 * called. The constructor waits on threadDone before closing, verifying and resetting the store.
 */
package landavio.store.ut;

import java.util.Vector;

import landavio.store.InitializationException;
import landavio.store.PersistentQueue;
import landavio.store.PersistentStore;
import landavio.store.QueueRecord;
import landavio.store.StorageException;
import landavio.store.StoreAlreadyExistsException;
import landavio.store.StoreAlreadyOpenException;

public
class PersistentQueueUT implements Runnable {
   /**
    * Shared by the constructor and every worker thread; set before any thread starts.
    */
   PersistentQueue pQueue = null ;
   String sessionId = null ;
   String config = null;
   /**
    * Raised once by each worker inside synchronized(this) and polled by the constructor; volatile
    * so the polling loop sees each increment.
    */
   volatile int threadDone = 0;
   /**
    * Number of workers started, and the count threadDone must reach before the store is closed;
    * the ordering check in run() only prints a warning, so raising it does not end the run.
    */
   int threadCount = 1;

   public static void main(String[] argv) {
      new PersistentQueueUT(argv) ;
   }

   public PersistentQueueUT(String[] argv) {
      try {
         // The class name doubles as session id, so a store already open under this same id is
         // treated as owned and reset below.
         sessionId = getClass().getName() ;
         String name = "persistentQueue" ;
         String path = "." ;
         // The same config string is passed unchanged to createStore, resetStore, isStoreOpen,
         // verifyStore and getStoreSessionId.
         config = "<landavio-store name=\"" + name +
                  "\" path=\"" + path + "\">" +
                  "\n  <data-file>" +
                  "\n   <block-size value=\"1024\"/>" +
                  "\n   <extent-size value=\"100\"/>" +
                  "\n   <max-size value=\"100\"/>" +
                  "\n   <initial-size value=\"10\"/>" +
                  "\n  </data-file>" +
                  "\n</landavio-store>" ;
         String store = "<landavio-store-type class=\"landavio.store.PersistentQueue\">\n</landavio-store-type>" ;
         System.out.println("Creating new queue") ;
         // An existing store is reused rather than treated as an error; any other initialisation
         // failure ends the JVM.
         try {PersistentStore.createStore(config, store, null);}
         catch(StoreAlreadyExistsException ee) {
            System.out.println("Store already exists") ;
         } catch(InitializationException e) {
            e.printStackTrace() ;
            System.exit(1) ;
         }
         pQueue = new PersistentQueue() ;
         System.out.println("Attempting to open queue") ;
         // Opens with false first; only when the store is already open under this session id is it
         // reset and reopened with true. If another session id holds it, only the message is
         // printed and the test goes on with pQueue as it is.
         try {pQueue.openStore(name, path, sessionId, false);}
         catch(StoreAlreadyOpenException e) {
            System.out.println("The queue is already open by [" + pQueue.getSessionId() +"].") ;
            if(sessionId.equals(pQueue.getSessionId())) {
               System.out.println("I own the queue, so I am resetting it") ;
               PersistentStore.resetStore(config) ;
               try {pQueue.openStore(name, path, sessionId, true);}
               catch(Exception ee) {
                  ee.printStackTrace() ;
                  System.exit(1) ;
               }
            }
         } catch(InitializationException e) {
            e.printStackTrace() ;
            System.exit(1) ;
         } catch(StorageException e) {
            e.printStackTrace() ;
            System.exit(1) ;
         }
         // All workers share this instance, so they share pQueue and threadDone.
         for(int i = 0 ; i < threadCount ; i++) {
            new Thread(this).start() ;
         }
         // Polls every 500 ms. threadDone is raised by each worker when run() ends, whether it
         // reaches the end of run() or ends in its catch block.
         while(threadDone < threadCount) {
            Thread.sleep(500) ;
         }
         System.out.println("Attempting to close queue") ;
         // Reached only after every worker has counted itself done, so no worker call overlaps the
         // close.
         pQueue.closeStore(sessionId, false) ;
         // Each status line prints true when the expected state holds: closed after closeStore,
         // verifyStore returning 0, still closed after verification and reset, and no session id
         // after reset.
         System.out.println("Store open test status=" + (! PersistentStore.isStoreOpen(config))) ;
         System.out.println("Bad blocks test status=" + (PersistentStore.verifyStore(config, true) == 0)) ;
         System.out.println("Store open test status=" + (! PersistentStore.isStoreOpen(config))) ;
         System.out.println("Attempting to reset queue") ;
         PersistentStore.resetStore(config) ;
         System.out.println("Store open test status=" + (! PersistentStore.isStoreOpen(config))) ;
         System.out.println("Session id test status=" + (PersistentStore.getStoreSessionId(config) == null)) ;
      } catch(Exception e) {
         e.printStackTrace() ;
      }
   }

   public void run() {
      try {
         System.out.println("Attempting to write to queue") ;
         int numRecords = 10 ;
         // 839 bytes, under the 1024 block size set in the config; the continuation test below
         // builds 3 × 839 = 2517 bytes from three pieces.
         int recordSize = 839 ;
         byte[] record = new byte[recordSize] ;
         long[] recordIds = new long[numRecords] ;
         for(int i = 0 ; i < numRecords ; i++) {
            for(int j = 0 ; j < recordSize ; j++) {
               // Record i is filled with byte value i + 1, so the ten records carry 1 through 10
               // and can be told apart.
               record[j] = (byte)(i + 1 ) ;
            }
            try {
               recordIds[i] = pQueue.appendRecord(record) ;
               System.out.println("Added a record of length " + recordSize + ", record id is " + recordIds[i]) ;
            } catch(StorageException e) {
               e.printStackTrace() ;
               System.exit(1) ;
            }
         }
         System.out.println("Attempting to read from queue") ;
         QueueRecord r = new QueueRecord() ;
         // Starts below the order numbers this test expects; a drop in order number only prints a
         // warning, since another worker may have appended in between.
         long lastOrderNumber = -1 ;
         for(int i = 0 ; i < numRecords ; i++) {
            int len = pQueue.getNextRecordLength(r, false) ;
            // Passes for any whole multiple of 839, for example 0, 839 or 2517, not only for
            // exactly one record.
            System.out.println("Length retrieval test=" + ((len % recordSize) == 0 ? "passed" : "FAILED")) ;
            // The record probed for its length is handed back before readNextRecord fetches the
            // next record into r.
            pQueue.replaceRecord(r) ;
            boolean found = pQueue.readNextRecord(r, false) ;
            if(! found) {
               System.out.println("Retrieval of record number " + i + " failed") ;
               break ;
            }
            // Integer division makes this true for even i: for i = 3, 3 / 2 * 2 = 2, so record 3
            // is removed while 0, 2, 4, 6 and 8 are handed back with replaceRecord.
            if(i / 2 * 2 == i) {
               pQueue.replaceRecord(r.getRecordId()) ;
            } else {
               pQueue.removeRecord(r.getRecordId()) ;
            }
            System.out.println("Retrieval of id " + r.getRecordId() + " successful - it was added as " + r.getOrderNumber()) ;
            if(r.getOrderNumber() < lastOrderNumber) {
               System.out.println("ORDERING WARNING: " + r.getOrderNumber() + " >= " + lastOrderNumber + ", assuming record was added on another thread.") ;
            }
            lastOrderNumber = r.getOrderNumber() ;
            byte[] recordData = r.getRecordData() ;
            if(recordData == null) {
               System.out.println("Record data is null") ;
               break ;
            }
            if(recordData.length % recordSize != 0) {
               System.out.println("Record size is incorrect [" + recordData.length + "] expecting " + recordSize) ;
               break ;
            }
         }
         System.out.println("Reading in the remaining records") ;
         // Ids are gathered while draining and handed back with replaceRecord only after
         // readNextRecord returns false.
         Vector v = new Vector() ;
         while(pQueue.readNextRecord(r, false)) {
            v.addElement(new Long(r.getRecordId())) ;
         }
         System.out.println("Returning " + v.size() + " records") ;
         for(int i = 0 ; i < v.size() ; i++) {
            Long ridLong = (Long)v.elementAt(i) ;
            pQueue.replaceRecord(ridLong.longValue()) ;
         }
         System.out.println("Testing record continuation") ;
         long continueId = -1 ;
         for(int j = 0 ; j < recordSize ; j++) {
            record[j] = (byte)1 ;
         }
         try {
            // The true flag opens a record that the two continueRecord calls below extend with 839
            // bytes of 2 and then 839 bytes of 3.
            continueId = pQueue.appendRecord(record, true) ;
            System.out.println("Added id " + continueId) ;
         } catch(StorageException e) {
            e.printStackTrace() ;
            System.exit(1) ;
         }
         for(int j = 0 ; j < recordSize ; j++) {
            record[j] = (byte)2 ;
         }
         try {
            pQueue.continueRecord(continueId, record, 0, recordSize, true) ;
            System.out.println("Continued id " + continueId) ;
         } catch(StorageException e) {
            e.printStackTrace() ;
            System.exit(1) ;
         }
         for(int j = 0 ; j < recordSize ; j++) {
            record[j] = (byte)3 ;
         }
         try {
            pQueue.continueRecord(continueId, record, 0, recordSize, true) ;
            System.out.println("Continued id " + continueId) ;
         } catch(StorageException e) {
            e.printStackTrace() ;
            System.exit(1) ;
         }
         // Until closeRecord runs, readNextRecord must return some record other than continueId;
         // reading continueId here ends the JVM.
         pQueue.moveToNext(continueId) ;
         System.out.println("Testing to retrieve a record that has not yet been closed") ;
         pQueue.readNextRecord(r, false) ;
         if(r.getRecordId() == continueId) {
            System.out.println("Early retrieval of continued id " + continueId + " FAILED") ;
            System.exit(1) ;
         } else {
            System.out.println("Early retrieval of continued id " + continueId + " passed") ;
         }
         // Whatever record was read in the early-retrieval check is handed back.
         pQueue.replaceRecord(r.getRecordId()) ;
         System.out.println("Closing continued record") ;
         // After closing, the continued record must be the one readNextRecord returns following
         // moveToNext, or the JVM exits.
         pQueue.closeRecord(continueId) ;
         pQueue.moveToNext(continueId) ;
         boolean foundContinued = pQueue.readNextRecord(r, false) ;
         if(! foundContinued || r.getRecordId() != continueId) {
            System.out.println("Retrieval of continued id " + continueId + " FAILED") ;
            System.exit(1) ;
         }
         System.out.println("Retrieval of continued id " + continueId + " successful") ;
         byte[] recordData = r.getRecordData() ;
         if(recordData == null) {
            System.out.println("Continued record data is null") ;
            System.exit(1) ;
         }
         // Expected length is 3 × 839 = 2517: bytes 0–838 hold 1, 839–1677 hold 2 and 1678–2516
         // hold 3.
         if(recordData.length == (recordSize * 3)) {
            System.out.println("Continued record size is valid") ;
         } else {
            System.out.println("Continued record size is incorrect [" + recordData.length + "] expecting " + (recordSize * 3)) ;
            System.out.println("Record is " + r) ;
            System.exit(1) ;
         }
         // j is shared across the three loops, so each picks up where the previous piece ended.
         int j = 0 ;
         for(; j < recordSize ; j++) {
            if(recordData[j] != (byte)1) {
               System.out.println("Continued record data[" + j + "] has bad value [" + recordData[j] + "] expecting " + 1) ;
               System.out.println("Record is " + r) ;
               System.exit(1) ;
            }
         }
         for(; j < (recordSize * 2) ; j++) {
            if(recordData[j] != (byte)2) {
               System.out.println("Continued record data[" + j + "] has bad value [" + recordData[j] + "] expecting " + 2) ;
               System.out.println("Record is " + r) ;
               System.exit(1) ;
            }
         }
         for(; j < (recordSize * 3) ; j++) {
            if(recordData[j] != (byte)3) {
               System.out.println("Continued record data[" + j + "] has bad value [" + recordData[j] + "] expecting " + 3) ;
               System.out.println("Record is " + r) ;
               System.exit(1) ;
            }
         }
         // Any mismatch exits above, so reaching this line means j is 2517 and all three pieces
         // matched.
         if(j == (recordSize * 3)) {
            System.out.println("Continued record data is valid") ;
         }
         pQueue.replaceRecord(r.getRecordId()) ;
         // While the worker runs, the store must report open and owned by this class's session id;
         // the constructor checks the opposite after closing.
         System.out.println("Store open test status=" + PersistentStore.isStoreOpen(config)) ;
         System.out.println("Session id test status=" + sessionId.equals(PersistentStore.getStoreSessionId(config))) ;
         // Counted under the instance lock so two workers finishing at once cannot lose an
         // increment.
         synchronized(this) {threadDone++ ;}
      } catch(Exception e) {
         e.printStackTrace() ;
         // A failed worker still counts as done, so the constructor's wait loop can end.
         synchronized(this) {threadDone++ ;}
      }
   }
}
