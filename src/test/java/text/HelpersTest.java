/*
 * Tests the text helpers and the prefetch comparator. Both memoizing suppliers must call their
 * delegate once across eight racing threads and describe it in toString, and one must survive
 * serialization. SplitIterator must trim each piece, keep empty pieces, stop at its limit, and
 * refuse reentry and removal. EntryOrderComparator must sort tasks by view, then immediacy, then
 * speed, then distance.
 */
package text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.bridge.EntryOrderComparator;

import com.google.common.base.CharMatcher;
import com.google.common.base.Supplier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.Test;

import recycler.PrefetchTask;

public class HelpersTest {
    @Test
    public void memoizersCallTheirDelegateOnceUnderConcurrentCalls() throws Exception {
        // Each memoizer constructor runs through the same checks, so both implementations are held
        // to one contract.
        for (Function<Supplier, Supplier> memoize : Arrays.<Function<Supplier, Supplier>>asList(MemoizingSupplier::new, SentinelMemoizingSupplier::new)) {
            AtomicInteger calls = new AtomicInteger();
            // The latch holds all eight tasks at the gate, so their get calls race once it opens
            // instead of running one after another as they are submitted.
            CountDownLatch start = new CountDownLatch(1);
            Supplier delegate = new Supplier() {
                public Object get() {
                    // Numbering each result makes a second delegate call show up as value 2.
                    return "value " + calls.incrementAndGet();
                }

                public String toString() {
                    return "delegate";
                }
            };
            Supplier supplier = memoize.apply(delegate);
            // Before any get, toString names the delegate through the delegate's own toString.
            assertEquals("Suppliers.memoize(delegate)", supplier.toString());
            ExecutorService pool = Executors.newFixedThreadPool(8);
            List<Future<Object>> answers = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                answers.add(pool.submit(() -> {
                    start.await();
                    return supplier.get();
                }));
            }
            // Opening the gate releases all eight get calls together.
            start.countDown();
            for (Future<Object> answer : answers) {
                assertEquals("value 1", answer.get());
            }
            pool.shutdown();
            // Exactly one delegate call must happen across the eight gets.
            assertEquals(1, calls.get());
            // Once the value is computed, toString describes the stored value and no longer names
            // the delegate.
            assertEquals("Suppliers.memoize(<supplier that returned value 1>)", supplier.toString());
        }
    }

    @Test
    public void memoizingSupplierAnswersAfterSerialization() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // The intersection cast makes the lambda serializable, so writing the wrapper does not
        // fail on its delegate.
        out.writeObject(new MemoizingSupplier((Supplier & Serializable) () -> "value"));
        out.close();
        Supplier copy = (Supplier) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The deserialized copy must still answer the delegate's value.
        assertEquals("value", copy.get());
    }

    private static List<Object> split(String text, int limit) {
        List<Object> pieces = new ArrayList<>();
        // Pieces are separated at commas and trimmed of spaces. forEachRemaining drains the
        // iterator into the list.
        new SplitIterator(new SplitterFactory(CharMatcher.is(',')), new SplitterConfig(CharMatcher.is(' '), limit), text).forEachRemaining(pieces::add);
        return pieces;
    }

    @Test
    public void splitterTrimsKeepsEmptyPiecesAndHonoursTheLimit() {
        // The text " a , b,,c " splits into " a ", " b", "" and "c ". These trim to a, b, "" and
        // c, so the empty piece between the two commas is kept.
        assertEquals(Arrays.asList("a", "b", "", "c"), split(" a , b,,c ", Integer.MAX_VALUE));
        // With limit 2 the second piece takes the rest of the text, inner commas included. It is
        // trimmed only at its ends, so " b,,c " gives "b,,c".
        assertEquals(Arrays.asList("a", "b,,c"), split(" a , b,,c ", 2));
        // A trailing separator yields a final empty piece.
        assertEquals(Arrays.asList("a", ""), split("a,", Integer.MAX_VALUE));
        // Empty input yields one empty piece, not none.
        assertEquals(Arrays.asList(""), split("", Integer.MAX_VALUE));
    }

    @Test
    public void splitterRefusesReentryRemovalAndReadsPastTheEnd() {
        SplitIterator[] self = new SplitIterator[1];
        // The separator matcher calls hasNext on the same iterator, so finding the first piece
        // reenters it.
        self[0] = new SplitIterator(new SplitterFactory(CharMatcher.forPredicate(c -> self[0].hasNext())), new SplitterConfig(CharMatcher.none(), 5), "ab");
        assertThrows(IllegalStateException.class, self[0]::hasNext);
        SplitIterator iterator = new SplitIterator(new SplitterFactory(CharMatcher.is(',')), new SplitterConfig(CharMatcher.none(), 5), "x");
        // remove is unsupported even before any piece is read.
        assertThrows(UnsupportedOperationException.class, iterator::remove);
        assertEquals("x", iterator.next());
        // After the single piece "x" is read, next must throw NoSuchElementException.
        assertThrows(NoSuchElementException.class, iterator::next);
    }

    private static PrefetchTask task(boolean view, boolean immediate, int velocity, int distance) {
        PrefetchTask task = new PrefetchTask();
        // Only whether view is present or null matters here.
        task.view = view ? new Object() : null;
        task.immediate = immediate;
        task.viewVelocity = velocity;
        task.distanceToItem = distance;
        return task;
    }

    @Test
    public void prefetchOrderPutsViewsImmediateFastAndNearFirst() {
        // These are listed in the expected order. A task with a view comes first, then an
        // immediate one. Velocity 5 comes before 1, and at equal velocity, distance 2 comes before
        // 7.
        PrefetchTask[] expected = {task(true, false, 0, 9), task(false, true, 0, 9), task(false, false, 5, 9),
                task(false, false, 1, 2), task(false, false, 1, 7)};
        // The array holds the same instances, shuffled. Equality is identity, since PrefetchTask
        // does not override equals.
        PrefetchTask[] tasks = {expected[4], expected[2], expected[0], expected[3], expected[1]};
        Arrays.sort(tasks, new EntryOrderComparator(1));
        assertEquals(Arrays.asList(expected), Arrays.asList(tasks));
    }
}
