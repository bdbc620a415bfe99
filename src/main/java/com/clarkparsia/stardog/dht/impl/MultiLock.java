package com.clarkparsia.stardog.dht.impl;

import com.carrotsearch.hppc.IntLongMap;
import com.carrotsearch.hppc.IntLongOpenHashMap;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A primitive lock manager for locking integers.
 * </p>
 *
 */
public class MultiLock {
    public static final Logger LOGGER = LoggerFactory.getLogger(MultiLock.class);

    private final IntLongMap[] maps;
    /**
     * 32 stripes, each with its own lock, condition and key-to-owner map; key & 31 chooses the
     * stripe, so keys 1 and 33 share one.
     */
    private final Lock[] locks = new Lock[32];
    private final Condition[] conditions = new Condition[32];

    public MultiLock() {
        maps = new IntLongMap[32];
        for (int i = 0; i < 32; i++) {
            locks[i] = new ReentrantLock(); // can this be just one lock that is acquired to access the map?
            conditions[i] = locks[i].newCondition();
            maps[i] = new IntLongOpenHashMap();
        }
    }

    /**
     * The calling thread waits until it can obtain the lock.
     *
     * @param key what to lock
     */
    public void lock(int key) { acquire(key, true); }

    /**
     * Attempts to obtain the lock now and returns if successful.
     *
     * @param key what to lock
     * @return if it obtained the lock
     */
    public boolean tryLock(final int key) { return acquire(key, false); }

    private boolean acquire(final int key, final boolean wait) {

        int mapNumber = key & 31;

        Lock overallLock = locks[mapNumber];
        Condition condition = conditions[mapNumber];
        IntLongMap map = maps[mapNumber];

        final long threadId = Thread.currentThread().getId();

        // A thread id of 0 would be indistinguishable from the map's 0 that heldBy returns for a
        // free key.
        assert threadId != 0;

        overallLock.lock();

        try {

            if (wait) {
                // Not reentrant: a thread locking a key it already holds waits forever. Interrupts
                // are swallowed, so lock cannot be cancelled.
                while (map.containsKey(key)) {
                    try {
                        condition.await();
                    }
                    catch (InterruptedException e) {
                        // ignored; keep waiting for the lock
                    }
                }
            }
            else if (map.containsKey(key)) {
                // Returns false even when the caller itself holds the key.
                return false;
            }

            long previousOwner = map.put(key, threadId);

            assert previousOwner == 0;

            return true;
        }
        finally {
            overallLock.unlock();
        }
    }

    /**
     * Gets the thread id that holds the lock on the specified key
     * @param key the locked key
     * @return the thread id or 0 if not held by a thread
     */
    public long heldBy(int key) {

        int mapNumber = key & 31;

        Lock overallLock = locks[mapNumber];
        IntLongMap map = maps[mapNumber];

        overallLock.lock();
        try {
            return map.get(key);
        }
        finally {
            overallLock.unlock();
        }
    }

    /**
     * Releases the lock
     * @param key the locked key
     */
    public void unlock(int key) throws IllegalArgumentException {

        int mapNumber = key & 31;

        Lock overallLock = locks[mapNumber];
        Condition condition = conditions[mapNumber];
        IntLongMap map = maps[mapNumber];

        final long threadId = Thread.currentThread().getId();

        overallLock.lock();

        try {
            Long removedThreadId = map.remove(key);
            // A key that is not held, or one held by another thread, throws
            // IllegalArgumentException.
            if (removedThreadId == null || removedThreadId != threadId) {
                throw new IllegalArgumentException(String.format("Thread %s cannot unlock %d (%s != %s)",
                                                                 Thread.currentThread().getName(), key, removedThreadId, threadId));
            }

            // signalAll, because the condition is shared by every key in the stripe; each waiter
            // rechecks its own key.
            condition.signalAll();
        }
        finally {
            overallLock.unlock();
        }
    }
}
