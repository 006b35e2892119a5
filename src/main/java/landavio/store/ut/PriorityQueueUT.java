/*
 * Stress-tests PriorityQueue from ten threads sharing one instance. The constructor creates or
 * reuses the store, opens it under the class name as session id, starts the workers sleepTime
 * apart and polls threadDone before closing, verifying and resetting the store. Each worker
 * appends numRecords records with random priorities and reads each back by id. It then drains the
 * queue, removing every other record and handing the rest back, while checking order numbers,
 * lengths and bytes. It then builds a three-part continued record that must not be readable before
 * closeRecord, and finally rewrites one record with updateRecord and checks the new bytes.
 */
package landavio.store.ut;

import java.util.Random;
import java.util.Vector;

import landavio.store.InitializationException;
import landavio.store.PersistentStore;
import landavio.store.PriorityQueue;
import landavio.store.QueueRecord;
import landavio.store.StorageException;
import landavio.store.StoreAlreadyExistsException;
import landavio.store.StoreAlreadyOpenException;

public
class PriorityQueueUT implements Runnable {
   PriorityQueue pQueue = null ;
   String sessionId = null ;
   String config = null;
   /**
    * Raised by a worker only after run() finishes without error, since any Throwable ends the JVM
    * first; volatile so the constructor's polling loop sees each increment.
    */
   volatile int threadDone = 0;
   /**
    * With ten workers, the order-number exit and the continued-record length exit are skipped,
    * because other threads' records can interleave.
    */
   int threadCount = 10;
   /**
    * Records appended per worker; with ten workers up to 100 records can be in the queue at once.
    */
   int numRecords = 10 ;
   /**
    * 849 bytes per piece; length checks accept any whole multiple of it, and the continued record
    * is expected to be 3 × 849 = 2547 bytes.
    */
   int recordSize = 849 ;
   /**
    * Used both to stagger thread starts and as the retry delay while waiting for the closed
    * continued record to become readable.
    */
   int sleepTime = 50 ;

   public static void main(String[] argv) {
      new PriorityQueueUT(argv) ;
   }

   public PriorityQueueUT(String[] argv) {
      try {
         sessionId = getClass().getName() ;
         String name = "priorityQueue" ;
         String path = "." ;
         // Same layout as the plain queue test plus allow-expansion; the string is passed
         // unchanged to every PersistentStore static call below.
         config = "<landavio-store name=\"" + name +
                  "\" path=\"" + path + "\">" +
                  "\n  <data-file>" +
                  "\n   <block-size value=\"1024\"/>" +
                  "\n   <extent-size value=\"100\"/>" +
                  "\n   <max-size value=\"100\"/>" +
                  "\n   <initial-size value=\"10\"/>" +
                  "\n   <allow-expansion value=\"true\"/>" +
                  "\n  </data-file>" +
                  "\n</landavio-store>" ;
         String store = "<landavio-store-type class=\"landavio.store.PriorityQueue\">\n</landavio-store-type>" ;
         System.out.println("Creating new queue") ;
         try {PersistentStore.createStore(config, store, null);}
         catch(StoreAlreadyExistsException ee) {
            System.out.println("Store already exists") ;
         } catch(InitializationException e) {
            e.printStackTrace() ;
            System.exit(1) ;
         }
         pQueue = new PriorityQueue() ;
         System.out.println("Attempting to open queue") ;
         // Opens with false; only a store already open under this same session id is reset and
         // reopened with true, while one held by another id is reported and the test goes on.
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
         // Starting workers sleepTime apart also makes each worker's currentTimeMillis seed for
         // Random likely to differ.
         for(int i = 0 ; i < threadCount ; i++) {
            new Thread(this).start() ;
            Thread.sleep(sleepTime) ;
         }
         // Prints progress every 200 ms until all workers have counted themselves done.
         while(threadDone < threadCount) {
            System.out.println(threadDone + " threads done") ;
            Thread.sleep(200) ;
         }
         System.out.println(threadDone + " threads done") ;
         System.out.println("Attempting to close queue") ;
         pQueue.closeStore(sessionId, false) ;
         System.out.println("Store open test status=" + (! PersistentStore.isStoreOpen(config))) ;
         // When verifyStore does not return 0, it is called a second time and that second result
         // is printed in place of true.
         System.out.println("Bad blocks test status=" + ((PersistentStore.verifyStore(config, false) == 0) ? "true" : String.valueOf(PersistentStore.verifyStore(config, false)))) ;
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
         byte[] record = new byte[recordSize] ;
         long[] recordIds = new long[numRecords] ;
         // Seeded per thread from the clock; nextLong spans the whole long range, so priorities
         // can be negative.
         Random rand = new Random(System.currentTimeMillis()) ;
         int i ;
         for(i = 0 ; i < numRecords ; i++) {
            long priority = rand.nextLong() ;
            for(int j = 0 ; j < recordSize ; j++) {
               record[j] = (byte)(i + 1 ) ;
            }
            try {
               recordIds[i] = pQueue.appendRecord(record, priority) ;
               // Reads the just-appended record back by id into a fresh QueueRecord; a null
               // payload is printed as length -1.
               QueueRecord lookup = new QueueRecord() ;
               lookup.setRecordId(recordIds[i]) ;
               pQueue.readRecord(lookup) ;
               byte[] recData = lookup.getRecordData() ;
                System.out.println("Added id " + recordIds[i] + ", priority is " + priority + " record is " + lookup + " length is " + (recData == null ? -1 : recData.length)) ;
            } catch(StorageException e) {
               e.printStackTrace() ;
               System.exit(1) ;
            }
         }
         System.out.println("Attempting to read from queue") ;
         QueueRecord r = new QueueRecord() ;
         long lastOrderNumber = Long.MIN_VALUE ;
         for(i = 0 ; i < numRecords ; i++) {
            int len = pQueue.getNextRecordLength(r, false) ;
            // A length of -1 ends the loop early, which the test takes as no record being
            // available, since other workers share the queue.
            if(len == -1) {
               break ;
            }
            // Any length that is not a multiple of 849 ends the JVM; for example 1698 passes and
            // 850 fails.
            if((len % recordSize) != 0) {
               System.out.println("Length retrieval test len=" + len + " " + ((len % recordSize) == 0 ? "passed" : "FAILED")) ;
               System.exit(1) ;
            }
            pQueue.replaceRecord(r) ;
            boolean found = pQueue.readNextRecord(r, false) ;
            if(! found) {
               System.out.println("Retrieval of record number " + i + " FAILED") ;
               break ;
            }
            // Even i hands the record back and odd i removes it: i = 5 gives 5 / 2 * 2 = 4, so
            // record 5 is removed.
            if((i / 2 * 2) == i) {
               System.out.println("Replacing " + r) ;
               pQueue.replaceRecord(r.getRecordId()) ;
            } else {
               System.out.println("Removing " + r) ;
               pQueue.removeRecord(r.getRecordId()) ;
            }
            System.out.println("Retrieval of id " + r.getRecordId() + " successful - it was added as " + r.getOrderNumber()) ;
            // An order number of 0 is treated as fatal here and in the later reads.
            if(r.getOrderNumber() == 0) {
               System.out.println("Record " + r + " has order number 0 - unlikely") ;
               System.exit(1) ;
            }
            // Falling order numbers only end the run with a single worker; with threadCount at 10
            // this never fires.
            if((r.getOrderNumber() < lastOrderNumber) && (threadCount == 1)) {
               System.out.println("ORDERING WARNING: " + r.getOrderNumber() + " >= " + lastOrderNumber + ", assuming record was added on another thread.") ;
               System.exit(1) ;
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
         Vector v = new Vector() ;
         // Reset so the drain loop compares order numbers only among the records it reads itself;
         // here a drop prints a warning but never exits.
         lastOrderNumber = Long.MIN_VALUE ;
         while(pQueue.readNextRecord(r, false)) {
            if(r.getOrderNumber() == 0) {
               System.out.println("Record " + r + " has order number 0 - unlikely") ;
               System.exit(1) ;
            }
            if((r.getOrderNumber() < lastOrderNumber) && (threadCount == 1)) {
               System.out.println("ORDERING WARNING: " + r.getOrderNumber() + " >= " + lastOrderNumber + ", assuming record was added on another thread.") ;
            }
            lastOrderNumber = r.getOrderNumber() ;
            v.addElement(new Long(r.getRecordId())) ;
         }
         // Ids gathered while draining are handed back only after readNextRecord returns false.
         System.out.println("Returning " + v.size() + " records") ;
         for(i = 0 ; i < v.size() ; i++) {
            Long ridLong = (Long)v.elementAt(i) ;
            pQueue.replaceRecord(ridLong.longValue()) ;
         }
         System.out.println("Testing record continuation") ;
         long priority = rand.nextLong() ;
         long continueId = -1 ;
         for(int j = 0 ; j < recordSize ; j++) {
            record[j] = (byte)1 ;
         }
         try {
            // The true flag opens a record that the two continueRecord calls extend with 849 bytes
            // of 2 and then 849 bytes of 3.
            continueId = pQueue.appendRecord(record, priority, true) ;
            System.out.println("Added id " + continueId + ", priority is " + priority) ;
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
         // Before closeRecord, reading continueId here ends the JVM; any other record read is
         // handed back afterwards.
         pQueue.moveToNext(continueId) ;
         System.out.println("Testing to retrieve a record that has not yet been closed") ;
         pQueue.readNextRecord(r, false) ;
         if(r.getRecordId() == continueId) {
            System.out.println("Early retrieval of continued id " + continueId + " FAILED") ;
            System.exit(1) ;
         } else {
            System.out.println("Early retrieval of continued id " + continueId + " passed") ;
         }
         pQueue.replaceRecord(r.getRecordId()) ;
         System.out.println("Closing continued record") ;
         pQueue.closeRecord(continueId) ;
         pQueue.moveToNext(continueId) ;
         // Retries every sleepTime ms until some record is read; with other workers running it
         // need not be continueId, so its id is printed rather than checked.
         while(! pQueue.readNextRecord(r, false)) {
            Thread.sleep(sleepTime) ;
         }
         System.out.println("Retrieval of continued id " + continueId + " successful - it came out as " + r.getRecordId()) ;
         if(r.getOrderNumber() == 0) {
            System.out.println("Record " + r.getRecordId() + " has order number 0 - unlikely") ;
            System.exit(1) ;
         }
         byte[] recordData = r.getRecordData() ;
         if(recordData == null) {
            System.out.println("Continued record data is null") ;
            System.exit(1) ;
         }
         // Only a 2547-byte record has its contents checked: bytes 0–848 must be 1, 849–1697 must
         // be 2, and 1698–2546 must be 3.
         if(recordData.length == (recordSize * 3)) {
            System.out.println("Continued record size is valid") ;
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
            if(j == (recordSize * 3)) {
               System.out.println("Continued record data is valid") ;
            }
         } else if(threadCount == 1) {
            System.out.println("Continued record size is incorrect [" + recordData.length + "] expecting " + (recordSize * 3)) ;
            System.exit(1) ;
         }
         pQueue.replaceRecord(r.getRecordId()) ;
         System.out.println("Testing update of record") ;
         // The next readable record, whichever thread added it, becomes the target of the update.
         pQueue.readNextRecord(r, false) ;
         long toUpdateId = r.getRecordId() ;
         // The new payload is 2 × 849 = 1698 bytes of value 22, twice the original piece size.
         int newLength = 2 * recordSize ;
         record = new byte[newLength] ;
         for(i = 0 ; i < record.length ; i++) {
            record[i] = (byte)22 ;
         }
         pQueue.updateRecord(toUpdateId, record, 0, record.length) ;
         // A single worker hands the record back and reads the next one, expecting the updated
         // record again; with many workers it instead rereads by the id already in r.
         if(threadCount == 1) {
            pQueue.replaceRecord(r.getRecordId()) ;
            pQueue.readNextRecord(r, false) ;
         } else {
            pQueue.readRecord(r) ;
         }
         recordData = r.getRecordData() ;
         if(recordData == null) {
            System.out.println("Update record FAILED on second read: recovered record data is null") ;
            System.exit(1) ;
         }
         // Length and every byte must match the 1698 bytes written, or the JVM exits.
         if(recordData.length != record.length) {
            System.out.println("Update record FAILED on second read: recovered record is of a different length") ;
            System.exit(1) ;
         }
         for(i = 0 ; i < record.length ; i++) {
            if(record[i] != recordData[i]) {
               System.out.println("Update record FAILED on second read: recovered record has different data") ;
               System.exit(1) ;
            }
         }
         pQueue.replaceRecord(r.getRecordId()) ;
         System.out.println("Update record test passed") ;
         System.out.println("Store open test status=" + PersistentStore.isStoreOpen(config)) ;
         System.out.println("Session id test status=" + sessionId.equals(PersistentStore.getStoreSessionId(config))) ;
      } catch(Throwable e) {
         e.printStackTrace() ;
         System.exit(1);
      }
      // Locked on the shared instance so workers finishing at the same time do not lose an
      // increment.
      synchronized(this) {
         threadDone++ ;
      }
   }
}
