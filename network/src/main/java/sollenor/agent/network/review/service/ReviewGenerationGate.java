/*
 * Limits review generation within this process using 128 single-permit semaphores; each owner maps
 * to one slot, and callers hold a Lease that must be closed to free it.
 */
package sollenor.agent.network.review.service;

import java.util.concurrent.Semaphore;

/** 进程内生成许可，限制复盘生成的并发。 */
public final class ReviewGenerationGate {
    private static final Semaphore[] SLOTS = new Semaphore[128];

    static {
        for(int index = 0; index < SLOTS.length; index++) {
            SLOTS[index] = new Semaphore(1);
        }
    }

    private ReviewGenerationGate() {
    }

    /** 同一用户最多一个生成者，不同用户最多 128 并发且不累积队列。 */
    public static Lease tryEnter(String owner) {
        // floorMod keeps the index in 0..127 even for negative hash codes; owners that land on the
        // same index share one slot and exclude each other.
        Semaphore slot = SLOTS[Math.floorMod(owner.hashCode(), SLOTS.length)];
        // tryAcquire never waits; a null return means the slot is busy.
        return slot.tryAcquire() ? new Lease(slot) : null;
    }

    /** 生成槽位租约，关闭时释放许可。 */
    public static final class Lease implements AutoCloseable {
        private Semaphore slot;

        private Lease(Semaphore slot) {
            this.slot = slot;
        }

        @Override
        public void close() {
            // Clearing slot makes a second close a no-op, so the permit is released only once.
            if(slot != null) {
                slot.release();
                slot = null;
            }
        }
    }
}
