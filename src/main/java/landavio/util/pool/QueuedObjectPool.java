package landavio.util.pool;

import java.util.Date;

/**
 * Lends out a fixed set of objects one at a time. Slot i of resources, resourceAvailable and
 * resourceReserveDate describes one object; only the first numResources slots are live.
 */
public class QueuedObjectPool 
{
	public static final int DEFAULT_CHUNK_SIZE = 25;
	/**
	 * Track which resources are being used and which are available.
	 */
	protected Object[] resources = null;
	protected boolean[] resourceAvailable = null;
	protected Date[] resourceReserveDate = null;
	protected int numResources;
	protected int arraySize;
	protected int maxSize = Integer.MAX_VALUE;
	protected int chunkSize = DEFAULT_CHUNK_SIZE;
	/**
	 * LOCK guards the arrays and the count; LOCKWAIT only carries waits and wake-ups. Where both
	 * are held, LOCK is taken first, and that order must be kept.
	 */
	protected Object LOCK = new Object();
	protected Object LOCKWAIT = new Object();
	private int freeSignals = 0;
	/**
	 * delta is the sampling interval in milliseconds and window the number of samples kept: 10
	 * samples every 5000 ms cover the last 50 seconds.
	 */
	protected int delta = 5000;
	protected int window = 10;
	protected int statCurrentIndex = 0;
	protected int[] inUseCountArr = null;
	protected int[] availableCountArr = null;

	public QueuedObjectPool()
	{
		_initialize();
		new StatsMonitor(this);
	}


	/**
	 * Resets to an empty pool with chunkSize slots and zeroed stats.
	 */
	private void _initialize()
	{
		synchronized( LOCK ) {
			resources = new Object[chunkSize];
			for (int i = 0; i < chunkSize; i++)
			{
				resources[i] = null;
			}
			resourceAvailable = new boolean[chunkSize];
			for (int i = 0; i < chunkSize; i++)
			{
				resourceAvailable[i] = true;
			}
			resourceReserveDate = new Date[chunkSize];
			for (int i = 0; i < chunkSize; i++)
			{
				resourceReserveDate[i] = null;
			}
			numResources = 0;
			arraySize = chunkSize;
		}

		inUseCountArr = new int[window];

		availableCountArr = new int[window];
	}

	/**
	 * Add a new resource to the pool.
	 *
	 * @param theResource A new resource.
	 */
	public void addResource(Object theResource)
	throws PoolException
	{

		String thisMethod = "QueuedObjectPool."+"addResource";

		synchronized (LOCK)
		{
			// With the default maxSize of Integer.MAX_VALUE this limit is not reached in practice.
			if ( numResources+1 <= maxSize )
			{
				try
				{
					// Grows before storing so the slot at numResources exists.
					_growIfNeeded();
					_addResource(theResource);
				} catch (Exception e) {
					// Any failure becomes a PoolException holding only the cause's text.
					throw new PoolException( e.toString() );
				}
			}
			else {
				throw new PoolException( "Maximum size exceeded." );
			}
		}
	}

	/**
	 * Add a new resource to the pool.  
	 * Should be called after assuring there is room.
	 *
	 * @param theResource A new resource.
	 */
	private void _addResource(Object theResource)
	{
		synchronized (LOCK)
		{
			resources[numResources] = theResource;
			resourceAvailable[numResources] = true;
			numResources++;

			synchronized (LOCKWAIT) {
				// A new object starts free, so one waiting getter is woken.
				freeSignals++;
				LOCKWAIT.notify();
			}

		}
	}

	/**
	 * If needed, grow the resources array.
	 *
	 */
	private void _growIfNeeded()
	{
		// Grows by chunkSize once fewer than three slots remain, e.g. at 23 of 25.
		if ( numResources >= ( resources.length -2 ) )
		{
			growResources();
		}
	}

	protected void growResources()
	{
		// Arrays are allocated before taking LOCK here; copying and swapping happen under it, so
		// locked readers see the old arrays or the new ones, not a mix.
		Object[] newObjs =  new Object[this.arraySize+chunkSize];
		boolean[] newBools =  new boolean[this.arraySize+chunkSize];
		Date[] newDates = new Date[this.arraySize+chunkSize];

		synchronized( LOCK )
		{
			System.arraycopy(resources,0,
					newObjs,0,
					this.resources.length);
			System.arraycopy(resourceAvailable,0,
					newBools,0,
					this.resourceAvailable.length);
			System.arraycopy(resourceReserveDate,0,
					newDates,0,
					this.resourceReserveDate.length);
			this.arraySize += chunkSize;
			this.resources = newObjs;
			this.resourceAvailable = newBools;
			this.resourceReserveDate = newDates;
		}
	}

	/**
	 * Get a resource from the pool.
	 *
	 */
	public Object getResource()
	throws PoolException
	{
		Object aResource = null;
		String thisMethod = "QueuedObjectPool.getResource()";
		// Throws at once only when the pool is empty; otherwise blocks until an object is free,
		// and interrupts are swallowed.
		if ( numResources > 0 )
		{
			// Retries after each wake-up, since another thread may take the freed object first.
			while ( true ) {
				int seen;
				synchronized (LOCKWAIT) { seen = freeSignals; }
				if ( (aResource = _getResource()) != null ) { break; }
 				synchronized (LOCKWAIT)
				{
					// An object freed since seen was read is retried at once, without waiting.
					if ( seen == freeSignals )
					{
						try {LOCKWAIT.wait();} catch (InterruptedException ie) {}
					}
				}
			}
		}
		else {
			throw new PoolException("No resources available.");
		}

		return aResource;
	}

	public Object[] getAllResources()
	{
		// Copies the live slots in index order, whether reserved or free.
		Object[] ret = new Object[numResources];
		System.arraycopy(resources,0,ret,0,numResources);
		return ret;
	}
	
	/**
	 * Get a resource from the pool, waiting for 
	 * a given amount of time to see if one
	 * will be available.
	 * 
	 * @param waitTimeout maximum amount of time to wait while waiting
	 * on a free resource
	 *
	 */
	public Object getResource(long waitTimeout)
	throws PoolException
	{
		Object aResource = null;
		String thisMethod = "QueuedObjectPool.getResource(long)";
		// Tries once without waiting, then waits for the remaining time and checks again after
		// each wake-up; a timeout of 0 or less fails right after the first try.
		if ( numResources > 0 )
		{
			aResource = _getResource();
			if ( aResource != null ) { return aResource; }
			long start = System.currentTimeMillis();
			long curr = start;
			long newWait = waitTimeout;
			long endTime = start + waitTimeout;
			while( aResource == null && curr < endTime ) 
			{
 				synchronized (LOCKWAIT)
				{
					try {LOCKWAIT.wait(newWait);} catch (InterruptedException ie) {}
				}
				aResource = _getResource();
				if ( aResource != null ) { return aResource; }
				curr = System.currentTimeMillis();
				// The loop guard keeps this positive, so wait never receives 0, which would mean
				// wait forever; e.g. timeout 1000 with 300 spent waits 700.
				newWait = endTime - curr;
			}
		}
		else {
			throw new PoolException("No resources available.");
		}

		throw new PoolException("Resources not available in timeout range" +
			" = "+waitTimeout+".");
	}

	/**
	 * Fetch the resource from the pool. Track that it is not available.
	 *
	 */
	protected Object _getResource()
	{
		// Reserves the lowest-index free slot and stamps its date; null when all are reserved.
		Object aResource = null;
		synchronized (LOCK)
		{
			int i = 0;
			for (i = 0; i < numResources; i++)
			{
				if (resourceAvailable[i])
					break;
			}
			if (i < numResources) {
				resourceAvailable[i] = false;
				resourceReserveDate[i] = new Date();
				aResource = resources[i];
			}
		}
		return aResource;
	}

	/**
	 * Find the specified resource in the pool, and mark it available again.
	 *
	 * @param theResource The desired resource.
	 */
	public void releaseResource(Object theResource)
	throws PoolException
	{
		String thisMethod = "QueuedObjectPool.releaseResource";
		// Matches the first object equal to the argument; an unknown object throws, an already
		// free one does not.
		synchronized (LOCK)
		{
			int i = 0;
			for (i = 0; i < numResources; i++)
			{
				if (resources[i].equals(theResource))
					break;
			}
			if (i == numResources)
			{
				throw new PoolException("Resource not in use.");
			}
			else
			{
				// Only the flag is reset; the reserve date keeps the last reservation time.
				resourceAvailable[i] = true;

				// notify any waiting parties that they can
				// try to get a resource

 				synchronized (LOCKWAIT)
				{
					// Wakes one waiter for each release.
					freeSignals++;
					LOCKWAIT.notify();
				}
			}
		}
	}

	/**
	 * Remove the specified resource from the list.
	 *
	 * @param theResource the index of the desired resource
	 */
	public Object removeResource(int theResource)
		throws PoolException
	{
		String thisMethod = "QueuedObjectPool.removeResource";

		if ( numResources == 0 ) {
			throw new PoolException("Resource mismatch, not found in pool.");
		}
		if ( theResource >= numResources ) {
			throw new PoolException("Resource mismatch, not found in pool.");
		}

		Object ret = resources[theResource];

		try
		{
			int j = 0;

			// Removing the only object resets the whole pool, including its stats.
			if ( numResources == 1 ) {
				this._initialize();
			}
			else {
				// The rebuilt arrays keep the current capacity; slots after the live ones start
				// free with no date.
				Object[] newResources = new Object[arraySize];
				for ( j = 0; j < arraySize; j++ ) {
					newResources[j] = null;
				}
				boolean[] newBools = new boolean[arraySize];
				for (j = 0; j < arraySize; j++)
				{
					newBools[j] = true;
				}
				Date[] newDates = new Date[arraySize];

				synchronized( LOCK )
				{
					// Copies around the removed slot, so later objects move down one index and
					// keep their flags and dates; e.g. removing 2 of 5 copies 0..1, then 3..4 into
					// 2..3.
					if ( theResource == 0 )
					{
						System.arraycopy(this.resources,1,
							newResources,0,
							this.numResources-1);
						System.arraycopy(this.resourceAvailable,1,
							newBools,0,
							this.numResources-1);
						System.arraycopy(this.resourceReserveDate,1,
							newDates,0,
							this.numResources-1);
					}
					else if ( theResource == this.numResources-1 )
					{
						System.arraycopy(this.resources,0,
							newResources,0,
							this.numResources-1);
						System.arraycopy(this.resourceAvailable,0,
							newBools,0,
							this.numResources-1);
						System.arraycopy(this.resourceReserveDate,0,
							newDates,0,
							this.numResources-1);
					}
					else    // Shift them all
					{
						System.arraycopy(this.resources,0,
							newResources,0, theResource);
						System.arraycopy(this.resources,theResource+1,
							newResources,theResource,
							this.numResources-theResource-1);
						System.arraycopy(this.resourceAvailable,0,
							newBools,0,theResource);
						System.arraycopy(this.resourceAvailable,theResource+1,
							newBools,theResource,
							this.numResources-theResource-1);
						System.arraycopy(this.resourceReserveDate,0,
							newDates,0,theResource);
						System.arraycopy(this.resourceReserveDate,theResource+1,
							newDates,theResource,
							this.numResources-theResource-1);
					}

					this.resources = newResources;
					this.resourceAvailable = newBools;
					this.resourceReserveDate = newDates;
					// Indices above the removed one now point one slot lower, so indices held from
					// earlier refer to other objects.
					this.numResources--;
				}
			}
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PoolException( e.toString() );
		}
	}

	/**
	 * Remove the specified resource from the pool.
	 *
	 * @param theResource The desired resource.
	 */
	public void removeResource(Object theResource)
	throws PoolException
	{
		String thisMethod = "QueuedObjectPool.removeResource";
		if ( numResources == 0 ) {
			throw new PoolException("Resource mismatch, not found in pool.");
		}

		int i = 0;
		// When nothing matches, i equals numResources, and removeResource(int) throws "not found".
		for (i = 0; i < numResources; i++)
		{
			if (resources[i].equals(theResource))
				break;
		}
		removeResource(i);
	}

	/**
	 * Remove all resources from the pool.
	 *
	 */
	public void removeAllResources()
	throws PoolException
	{
		String thisMethod = "QueuedObjectPool.reRemoveAllResources";
		try
		{
			if ( numResources >= 0 ) {
				// Drops every object, reserved ones included, so a later release of any of them
				// throws.
				this._initialize();
			}
		} catch (Exception e) {
			throw new PoolException( e.toString() );
		}
	}

	/**
	 * Return the maximum size of the pool set in the parameters.
	 *
	 * @return int maximum size of pool
	 */
	public int getMaxSize()
	{
		return maxSize;
	}

	/**
	 * Return the count of available resources.
	 *
	 * @return int count of available resources
	 */
	public int getAvailableCount()
	{
		int count = 0;
		synchronized( LOCK )
		{
			for (int i = 0; i < numResources; i++)
			{
				if (resourceAvailable[i])
					count++;
			}
		}
		return count;
	}

	/**
	 * Return the count of resources in use.
	 *
	 * @return int count of resources in use
	 */
	public int getInUseCount()
	{
		int count = 0;
		synchronized( LOCK )
		{
			for (int i = 0; i < numResources; i++)
			{
				if (!resourceAvailable[i])
					count++;
			}
		}
		return count;
	}
	/**
	 * Return the count of all resources.
	 *
	 * @return int count of all resources
	 */
	public int getSize()
	{
		return numResources;
	}

	/**
	 * Set the maximum number of resources.
	 *
	 * @param newValue The desired number of resources.
	 */
	public void setMaxSize(int newValue)
	{
		// the value is not validated
		maxSize = newValue;
	}

	/**
	 * Get the average number of free resources (and over what time period.)
	 * @return double The number of free resources.
	 *
	 */
	public double getAverageFree()
	{
		// Averages all window slots; slots not yet sampled count as 0, e.g. 3 samples of 4 give
		// 12/10 = 1.2.
		if ( window < 1 )
		{
			return 0;
		}
		double total = 0;
		for (int i= 0; i< window; i++)
		{
			total+=availableCountArr[i];
		}
		return total/window;
	}

	/**
	 * Get the average number of resources in use (and over what time period.)
	 * @return double The number of resources in use.
	 *
	 */
	public double getAverageInUse()
	{
		if ( window < 1 )
		{
			return 0;
		}
		double total = 0;
		for (int i= 0; i< window; i++)
		{
			total+=inUseCountArr[i];
		}
		return total/window;
	}

	/**
	 * Get a formatted description of the time period and count for 
	 * the average values.
	 *
	 * @return description of the time period and count for the average
	 * values, such as "last 10 values sampled every 5000 milliseconds"
	 */
	public String getAverageDescription()
	{
		return "last "+window+" values sampled every "+delta+" milliseconds";
	}

	/**
	 * Return an array of boolean corresponding to the available
	 * status of the resources.  Can be used to see status of all at
	 * once.
	 *
	 * @return an array of boolean corresponding to the available
	 * status of the resources.  Can be used to see status of all at
	 * once.
	 */
	public boolean[] getStatus()
	{
		boolean[] ret = null;
		synchronized( LOCK )
		{
			ret = new boolean[numResources];
			System.arraycopy(resourceAvailable,0,
				ret,0,
				numResources);
		}
		return ret;
	}

	/**
	 * Return true if the resource at the specified index of the array is
	 * available.
	 *
	 * @return boolean, true if the resource at the specified index of the 
	 * array is available.
	 */
	public boolean getStatus(int i)
	{
		// Indices shift when earlier objects are removed.
		return resourceAvailable[i];
	}

	/**
	 * Return true if the specified resource is available.
	 *
	 * @return boolean, true if the specified resource is available.
	 */
	public boolean getStatus(Object o)
	{
		synchronized( LOCK )
		{
			for (int i = 0; i < numResources; i++)
			{
				if (resources[i].equals(o))
					return resourceAvailable[i];
			}
		}
		// False both for a reserved object and for one not in the pool.
		return false;
	}

	/**
	 * Return the date the specified resource was reserved, null if it 
	 * has not been reserved.
	 *
	 * @return date the specified resource was reserved, null if it 
	 * has not been reserved.
	 */
	public Date getReserveDate(Object theResource)
	throws PoolException
	{
		synchronized( LOCK )
		{
			for (int i = 0; i < numResources; i++)
			{
				if (resources[i].equals(theResource))
					return resourceReserveDate[i];
			}
		}
		// no such resource
		return null;
	}

	/**
	 * Return the date the resource at the specified index of the 
	 * internal array was reserved, null if it has not been reserved.
	 *
	 * @return date the specified resource was reserved, null if it 
	 * has not been reserved.
	 */
	public Date getReserveDate(int theResource)
	throws PoolException
	{
		// A slot that was never reserved returns null.
		return resourceReserveDate[theResource];
	}


	/**
	 * Return the class of the first member, or null if the pool is empty.
	 */
	public Class getFirstMemberClass()
	{
		if (this.numResources < 1) {
			return null;
		}

		return this.resources[0].getClass();
	}

	/**
	 * Stores one sample and overwrites the oldest once window samples exist. The two counts lock
	 * separately, so they can differ from getSize if the pool changes between them.
	 */
	void calculateStats()
	{
		int inuse = getInUseCount();
		int available = getAvailableCount();

		// Wraps before writing so the index stays below window.
		if ( statCurrentIndex == window )
		{
			statCurrentIndex = 0;
		}
		inUseCountArr[statCurrentIndex] = inuse;
		availableCountArr[statCurrentIndex] = available;
		statCurrentIndex++;
	}

	/**
	 * set the max size as a string
	 * @param size	number of resources max, as a String
	 */
	public void setMaxSize(String size) {
		// Non-numeric text throws NumberFormatException and leaves maxSize unchanged.
		this.setMaxSize(Integer.parseInt(size));
	}

	class StatsMonitor implements Runnable
	{
		QueuedObjectPool pool = null;

		StatsMonitor(QueuedObjectPool pool)
		{
			this.pool = pool;
			// Daemon, so it never keeps the JVM running; low priority since it only samples.
			Thread t = new Thread( this, "StatsMonitor:"+pool.toString() );
			t.setPriority( Thread.MIN_PRIORITY );
			t.setDaemon( true );
			t.start();
		}

		/**
		 * The outer loop and catch-all keep sampling going after any error; delta is read again
		 * before each sleep.
		 */
		public void run()
		{
			// sample the pool usage every delta milliseconds, forever
			while (true)
			{
				try
				{
					while(true)
					{
						QueuedObjectPool.this.calculateStats();
						try { Thread.yield(); Thread.sleep(QueuedObjectPool.this.delta);}
						catch ( Exception e) {}
					}
				}
				catch ( Throwable t ) {}
			}
		}
	}
}
