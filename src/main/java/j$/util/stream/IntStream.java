/*
 * Declares the operations of a stream of primitive int values: intermediate steps such as filter,
 * map, distinct, sorted, limit and skip return another IntStream, while terminal steps such as
 * sum, count, reduce, collect and toArray produce a result. Conversions lead out to DoubleStream,
 * LongStream or a Stream of objects. Some callbacks are typed with the VivifiedWrapper functional
 * types and others with the plain j$.util.function types.
 */
package j$.util.stream;

import j$.util.IntSummaryStatistics;
import j$.util.OptionalDouble;
import j$.util.OptionalInt;
import j$.util.PrimitiveIterator$OfInt;
import j$.util.Spliterator$OfInt;
import j$.util.function.BiConsumer;
import j$.util.function.IntBinaryOperator;
import j$.util.function.IntConsumer;
import j$.util.function.IntConsumer$VivifiedWrapper;
import j$.util.function.IntFunction;
import j$.util.function.IntFunction$VivifiedWrapper;
import j$.util.function.IntPredicate$VivifiedWrapper;
import j$.util.function.IntToDoubleFunction$VivifiedWrapper;
import j$.util.function.IntToLongFunction;
import j$.util.function.IntUnaryOperator$VivifiedWrapper;
import j$.util.function.ObjIntConsumer;
import j$.util.function.Supplier;

/**
 * Binding BaseStream's self type to IntStream makes the inherited base methods return IntStream,
 * so calls can keep chaining.
 */
public interface IntStream extends BaseStream<Integer,IntStream> {
    boolean allMatch(IntPredicate$VivifiedWrapper intPredicate);

    boolean anyMatch(IntPredicate$VivifiedWrapper intPredicate);

    DoubleStream asDoubleStream();

    LongStream asLongStream();

    OptionalDouble average();

    Stream boxed();

    Object collect(Supplier supplier, ObjIntConsumer objIntConsumer, BiConsumer biConsumer);

    long count();

    IntStream distinct();

    IntStream filter(IntPredicate$VivifiedWrapper intPredicate);

    OptionalInt findAny();

    OptionalInt findFirst();

    IntStream flatMap(IntFunction$VivifiedWrapper intFunction);

    void forEach(IntConsumer intConsumer);

    void forEachOrdered(IntConsumer$VivifiedWrapper intConsumer);

    PrimitiveIterator$OfInt iterator();

    /**
     * Takes a long, so the cap can go past Integer.MAX_VALUE elements.
     */
    IntStream limit(long j);

    IntStream map(IntUnaryOperator$VivifiedWrapper intUnaryOperator);

    DoubleStream mapToDouble(IntToDoubleFunction$VivifiedWrapper intToDoubleFunction);

    LongStream mapToLong(IntToLongFunction intToLongFunction);

    Stream mapToObj(IntFunction intFunction);

    OptionalInt max();

    OptionalInt min();

    boolean noneMatch(IntPredicate$VivifiedWrapper intPredicate);

    IntStream parallel();

    IntStream peek(IntConsumer$VivifiedWrapper intConsumer);

    /**
     * The given value seeds the fold, so the int result is defined even for an empty stream.
     */
    int reduce(int i, IntBinaryOperator intBinaryOperator);

    /**
     * With no seed, the OptionalInt return lets an empty stream yield no value.
     */
    OptionalInt reduce(IntBinaryOperator intBinaryOperator);

    IntStream sequential();

    IntStream skip(long j);

    IntStream sorted();

    Spliterator$OfInt spliterator();

    int sum();

    IntSummaryStatistics summaryStatistics();

    int[] toArray();
}
