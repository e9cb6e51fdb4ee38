/*
 * Packs many small adapters into one class. a chooses the behaviour of each instance, and b holds
 * the object it wraps or fills. The apply methods call a wrapped function and pass any stream
 * result to a converter chosen by the result's type, and test negates a wrapped predicate. accept,
 * get and getAsBoolean switch on a to reach a consumer, a list, a spliterator or a tryAdvance
 * call. Each branch casts b without checking it, so a and the type of b must match the methods
 * that get called.
 */
package j$.time;

import j$.util.Spliterator;
import j$.util.function.Consumer$_CC;
import j$.util.function.Function$_CC;
import j$.util.function.Predicate$_CC;
import j$.util.r0;
import j$.util.stream.A;
import j$.util.stream.Collectors;
import j$.util.stream.IntStream;
import j$.util.stream.IntStream$VivifiedWrapper;
import j$.util.stream.IntStream$Wrapper;
import j$.util.stream.LongStream;
import j$.util.stream.R2;
import j$.util.stream.Stream;
import j$.util.stream.Stream$VivifiedWrapper;
import j$.util.stream.Stream$Wrapper;
import j$.util.stream.d3;
import j$.util.stream.f2;
import j$.util.stream.f3;
import j$.util.stream.g0;
import j$.util.stream.h0;
import j$.util.stream.h3;
import j$.util.stream.w3;
import j$.util.stream.y;
import j$.util.stream.z;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleFunction;
import java.util.function.Function;
import java.util.function.LongFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.DoubleStream;

public final class u implements j$.time.temporal.l, Consumer, Predicate, Supplier, DoubleFunction, Function, LongFunction, BooleanSupplier {
    // selects which of the wrapped behaviours this instance provides
    public final int a;
    /**
     * b is not final. The one-argument constructor leaves it null, and any method that reads b
     * then fails.
     */
    public Object b;

    public u(int n) {
        this.a = n;
    }

    public u(int n, Object object) {
        this.a = n;
        this.b = object;
    }

    @Override
    public Function andThen(Function function) {
        return Function$_CC.$default$andThen(this, function);
    }

    @Override
    public Object apply(double d) {
        Object t = ((DoubleFunction) this.b).apply(d);
        // A null result is returned as null, not converted.
        if (t == null) {
            return null;
        }
        if (t instanceof A) {
            return z.j((A) t);
        }
        if (!(t instanceof DoubleStream)) {
            // Any other result type reaches this call with the expected type name. If the call
            // returns, throw null raises a NullPointerException, so an unconverted value is never
            // returned.
            j$.util.e.a("java.util.stream.DoubleStream", t.getClass());
            throw null;
        }
        return y.j((DoubleStream) t);
    }

    @Override
    public Object apply(long l) {
        Object t = ((LongFunction) this.b).apply(l);
        if (t == null) {
            return null;
        }
        if (t instanceof LongStream) {
            return h0.j((LongStream) t);
        }
        if (!(t instanceof java.util.stream.LongStream)) {
            j$.util.e.a("java.util.stream.LongStream", t.getClass());
            throw null;
        }
        return g0.j((java.util.stream.LongStream) t);
    }

    @Override
    public Object apply(Object object) {
        // Types are tested in a fixed order and the first match picks the converter. A result
        // matching none of them ends in the failure call below.
        Object result = ((Function) this.b).apply(object);
        if (result == null) {
            return null;
        }
        if (result instanceof Stream) {
            return Stream$Wrapper.convert((Stream) result);
        }
        if (result instanceof java.util.stream.Stream) {
            return Stream$VivifiedWrapper.convert((java.util.stream.Stream) result);
        }
        if (result instanceof IntStream) {
            return IntStream$Wrapper.convert((IntStream) result);
        }
        if (result instanceof java.util.stream.IntStream) {
            return IntStream$VivifiedWrapper.convert((java.util.stream.IntStream) result);
        }
        if (result instanceof A) {
            return z.j((A) result);
        }
        if (result instanceof DoubleStream) {
            return y.j((DoubleStream) result);
        }
        if (result instanceof LongStream) {
            return h0.j((LongStream) result);
        }
        if (!(result instanceof java.util.stream.LongStream)) {
            j$.util.e.a("java.util.stream.*Stream", result.getClass());
            throw null;
        }
        return g0.j((java.util.stream.LongStream) result);
    }

    @Override
    public void accept(Object object) {
        // Case 1 wraps each Map.Entry in a new j$.util.o before passing it on, and case 9 forwards
        // the item to b as an f2. Every other value of a adds the item to b as an ArrayList.
        switch (this.a) {
            case 1: {
                Map.Entry entry = (Map.Entry) object;
                j$.util.o wrappedEntry = new j$.util.o(entry);
                ((Consumer) this.b).accept(wrappedEntry);
                return;
            }
            case 9:
                ((f2) this.b).accept(object);
                return;
            default: {
                ((ArrayList) this.b).add(object);
                return;
            }
        }
    }

    @Override
    public Consumer andThen(Consumer consumer) {
        // All three branches build the same chained consumer, so the result does not depend on a.
        switch (this.a) {
            case 1:
                return Consumer$_CC.$default$andThen(this, consumer);
            case 9:
                return Consumer$_CC.$default$andThen(this, consumer);
            default:
                return Consumer$_CC.$default$andThen(this, consumer);
        }
    }

    @Override
    public Function compose(Function function) {
        return Function$_CC.$default$compose(this, function);
    }

    @Override
    public boolean getAsBoolean() {
        // Each case reads fields d and e from b and returns the result of d.tryAdvance(e). Any
        // value of a outside 12 to 14 expects b to be a w3.
        switch (this.a) {
            case 12: {
                d3 wrapping = (d3) this.b;
                return wrapping.d.tryAdvance(wrapping.e);
            }
            case 13: {
                f3 wrapping = (f3) this.b;
                return wrapping.d.tryAdvance(wrapping.e);
            }
            case 14: {
                h3 wrapping = (h3) this.b;
                return wrapping.d.tryAdvance(wrapping.e);
            }
            default: {
                w3 wrapping = (w3) this.b;
                return wrapping.d.tryAdvance(wrapping.e);
            }
        }
    }

    @Override
    public long u(j$.time.temporal.o field) {
        // This throws for every field passed in.
        throw new j$.time.temporal.r(c.a("Unsupported field: ", field));
    }

    @Override
    public Object get() {
        // Case 3 returns b.N(0), and case 4 returns b itself. Any other value builds a new r0 from
        // b on each call.
        switch (this.a) {
            case 3:
                return ((j$.util.stream.a) this.b).N(0);
            case 4:
                return (Spliterator) this.b;
            default: {
                // reading the field makes sure Collectors is initialized
                Set ignored = Collectors.a;
                return new r0((CharSequence) this.b);
            }
        }
    }

    @Override
    public boolean h(j$.time.temporal.o field) {
        // Reports no field as supported, whatever field is passed.
        return false;
    }

    @Override
    public Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    /**
     * Sets r2 as a key of b with the value 1. Putting the same key again keeps one entry, and a
     * null key makes EnumMap throw.
     */
    public void H(R2 r2) {
        ((EnumMap) this.b).put(r2, 1);
    }

    @Override
    public Predicate and(Predicate predicate) {
        return Predicate$_CC.$default$and(this, predicate);
    }

    @Override
    public int o(j$.time.temporal.o field) {
        return j$.time.temporal.p.a(this, field);
    }

    @Override
    public Predicate or(Predicate predicate) {
        return Predicate$_CC.$default$or(this, predicate);
    }

    @Override
    public j$.time.temporal.s q(j$.time.temporal.o field) {
        return j$.time.temporal.p.d(this, field);
    }

    @Override
    public Object r(j$.time.format.b query) {
        // The query is compared by identity. Only that exact object gets b back as a ZoneId, and
        // every other query goes to j$.time.temporal.p.c.
        if (query == j$.time.temporal.p.a) {
            return (ZoneId) this.b;
        }
        return j$.time.temporal.p.c(this, query);
    }

    @Override
    public boolean test(Object object) {
        // Returns the opposite of the wrapped predicate for every input, and any exception it
        // throws passes through.
        return !((Predicate) this.b).test(object);
    }
}
