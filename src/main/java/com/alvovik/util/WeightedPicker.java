package com.alvovik.util;

import java.util.List;
import java.util.function.ToIntFunction;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;

/** Weighted choice and inclusive ranges for the quest, reward and encounter pools. */
public final class WeightedPicker {

    private WeightedPicker() {
    }

    /** One entry, each as likely as its weight; null when nothing has a weight above 0. */
    @Nullable
    public static <T> T pick(List<T> entries, ToIntFunction<T> weight, RandomSource random) {
        int total = 0;
        // A negative weight counts as 0.
        for (T e : entries) total += Math.max(0, weight.applyAsInt(e));
        if (total <= 0) return null;
        // Example: weights 1 and 3 give a total of 4. A roll of 0 picks the first entry, and 1 to
        // 3 pick the second.
        int roll = random.nextInt(total);
        for (T e : entries) {
            // The weight function is called again here, so it must give the same answer both
            // times.
            roll -= Math.max(0, weight.applyAsInt(e));
            if (roll < 0) return e;
        }
        return null;
    }

    /** A number from min to max inclusive; the ends may come in either order. */
    public static int between(RandomSource random, int min, int max) {
        int lo = Math.min(min, max);
        int hi = Math.max(min, max);
        // Example: between(random, 5, 2) gives 2, 3, 4 or 5.
        return lo + random.nextInt(hi - lo + 1);
    }
}
