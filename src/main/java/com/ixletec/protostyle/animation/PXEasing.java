/*
 * Maps a progress value t to an eased value for animation curves: each EasingType constant carries
 * the attribute name that typeForName looks up, and ease sends the constant to one private curve
 * function, computed in double and narrowed to float on return. The curves are written for t from
 * 0 to 1. Most return 0 at t=0 and 1 at t=1, while the back and elastic curves pass outside that
 * range and the two and-back quad curves end at 0. The class holds no state and cannot be
 * instantiated.
 */
package com.ixletec.protostyle.animation;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Methods for easing a T value and returning the eased
 * floating-point value as the result
 */
public class PXEasing {

    /**
     * Enumeration of the standard easings
     */
    public enum EasingType {
        /**
         * Dispatched the same way as LinearEasing, so it also returns t unchanged.
         */
        NoEasing("none"),

        LinearEasing ("linear"),

        EaseInQuadEasing("quadratic-in"),
        EaseOutQuadEasing("quadratic-out"),
        EaseInOutQuadEasing("quadratic-in-out"),
        /**
         * The and-back variants rise from 0 to 1 over the first half of t and fall back to 0 over
         * the second half, so they end where they started.
         */
        EaseInAndBackQuadEasing("quadratic-in-and-back"),
        EaseOutAndBackQuadEasing("quadratic-out-and-back"),

        EaseInCubicEasing("cubic-in"),
        EaseOutCubicEasing("cubic-out"),
        EaseInOutCubicEasing("cubic-in-out"),
        
        EaseInQuartEasing("quartic-in"),
        EaseOutQuartEasing("quartic-out"),
        EaseInOutQuartEasing("quartic-in-out"),

        EaseInQuintEasing("quintic-in"),
        EaseOutQuintEasing("quintic-out"),
        EaseInOutQuintEasing("quintic-in-out"),

        EaseInSine("sine-in"),
        EaseOutSine("sine-out"),
        EaseInOutSine("sine-in-out"),
        EaseInExpo("exponential-in"),
        EaseOutExpo("exponential-out"),
        EaseInOutExpo("exponential-in-out"),

        EaseInCirc("circular-in"),
        EaseOutCirc("circular-out"),
        EaseInOutCirc("circular-in-out"),

        EaseInElastic("elastic-in"),
        EaseOutElastic("elastic-out"),
        EaseInOutElastic("elastic-in-out"),

        EaseInBounce("bounce-in"),
        EaseOutBounce("bounce-out"),
        EaseInOutBounce("bounce-in-out"),

        EaseInBack("back-in"),
        EaseOutBack("back-out"),
        EaseInOutBack("back-in-out");

        /**
         * Text form of the constant, used as the key for typeForName; every constant's text is
         * distinct, so the map holds one entry per constant.
         */
        private String attributeName;

        EasingType(String name) {
            attributeName = name;
        }

        public String getName() {
            return attributeName;
        }

        /**
         * Filled once by the static block below from every constant's name and only read
         * afterwards.
         */
        private static Map<String, EasingType> nameToTypeMap = new HashMap<String, EasingType>();

        static {
            for (EasingType type : EnumSet.allOf(EasingType.class)) {
                nameToTypeMap.put(type.attributeName, type);
            }
        }

        /**
         * Exact, case-sensitive lookup: "cubic-in" yields EaseInCubicEasing, while "Cubic-In", an
         * unknown name or null yields null, so callers must check before passing the result to
         * ease.
         */
        public static EasingType typeForName(String name) {
            return nameToTypeMap.get(name);
        }
    }

    /**
     * All members are static, so no instance is needed.
     */
    private PXEasing() {
        
    }

    /**
     * Half of pi, the quarter turn used by the sine and elastic curves.
     */
    private static final double PI_2 = Math.PI * 0.5;

    /**
     * Calculate easing using the given type and T value
     * 
     * @param type type of easing to use
     * @param t T value for easing
     * @return calculated easing
     */
    public static float ease(EasingType type, float t) {
        double result = t;
        // Every constant has a case, so result always comes from a curve function; a null type
        // makes the switch throw NullPointerException.
        switch (type) {
            case NoEasing:
            case LinearEasing:
                result = linear(t);
                break;
            case EaseInQuadEasing:
                result = easeInQuad(t);
                break;
            case EaseOutQuadEasing:
                result = easeOutQuad(t);
                break;
            case EaseInOutQuadEasing:
                result = easeInOutQuad(t);
                break;
            case EaseInAndBackQuadEasing:
                result = easeInAndBackQuad(t);
                break;
            case EaseOutAndBackQuadEasing:
                result = easeOutAndBackQuad(t);
                break;
            case EaseInCubicEasing:
                result = easeInCubic(t);
                break;
            case EaseOutCubicEasing:
                result = easeOutCubic(t);
                break;
            case EaseInOutCubicEasing:
                result = easeInOutCubic(t);
                break;
            case EaseInQuartEasing:
                result = easeInQuart(t);
                break;
            case EaseOutQuartEasing:
                result = easeOutQuart(t);
                break;
            case EaseInOutQuartEasing:
                result = easeInOutQuart(t);
                break;
            case EaseInQuintEasing:
                result = easeInQuint(t);
                break;
            case EaseOutQuintEasing:
                result = easeOutQuint(t);
                break;
            case EaseInOutQuintEasing:
                result = easeInOutQuint(t);
                break;
            case EaseInSine:
                result = easeInSine(t);
                break;
            case EaseOutSine:
                result = easeOutSine(t);
                break;
            case EaseInOutSine:
                result = easeInOutSine(t);
                break;
            case EaseInExpo:
                result = easeInExpo(t);
                break;
            case EaseOutExpo:
                result = easeOutExpo(t);
                break;
            case EaseInOutExpo:
                result = easeInOutExpo(t);
                break;
            case EaseInCirc:
                result = easeInCirc(t);
                break;
            case EaseOutCirc:
                result = easeOutCirc(t);
                break;
            case EaseInOutCirc:
                result = easeInOutCirc(t);
                break;
            case EaseInElastic:
                result = easeInElastic(t);
                break;
            case EaseOutElastic:
                result = easeOutElastic(t);
                break;
            case EaseInOutElastic:
                result = easeInOutElastic(t);
                break;
            case EaseInBack:
                result = easeInBack(t);
                break;
            case EaseOutBack:
                result = easeOutBack(t);
                break;
            case EaseInOutBack:
                result = easeInOutBack(t);
                break;
            case EaseInBounce:
                result = easeInBounce(t);
                break;
            case EaseOutBounce:
                result = easeOutBounce(t);
                break;
            case EaseInOutBounce:
                result = easeInOutBounce(t);
                break;
        }
        return (float)result;
    }

    private static double linear(double time) {
        return time;
    }

    private static double easeInQuad(double time) {
        return time * time;
    }

    private static double easeOutQuad(double time) {
        // Expands to 2t - t², a downward parabola peaking at t=1; t=0.5 gives 0.75.
        return -(time - 2) * time;
    }

    private static double easeInOutQuad(double time) {
        // The halves meet at t=0.5 with value 0.5, since 2·0.25 = 0.5 and -0.5 + 2 - 1 = 0.5;
        // t=0.75 gives 0.875.
        if (time < 0.5) {
            return 2 * time * time;
        }
        else {
            return -2 * time * time + 4 * time - 1;
        }
    }

    private static double easeInAndBackQuad(double time) {
        if (time < 0.5) {
            // Rescales the first half to 0..1 and applies the quad-in curve; t=0.25 gives 0.25.
            double rawTime = time * 2.0;
            return rawTime * rawTime;
        }
        else {
            // Mirrors the first half downward from 1: t=0.75 gives rawTime 0.5 and 0.75, t=1 gives
            // 0.
            double rawTime = (time - 0.5) * 2.0;
            return 1.0 - rawTime * rawTime;
        }
    }

    private static double easeOutAndBackQuad(double time) {
        if (time < 0.5) {
            double rawTime = time * 2.0;
            // Quad-out on the rescaled first half: t=0.25 gives rawTime 0.5 and 0.75, t=0.5 gives
            // 1.
            return -rawTime * (rawTime - 2.0);
        }
        else {
            double rawTime = (time - 0.5) * 2.0;
            // 1 - 2r + r² falls from 1 at t=0.5 to 0 at t=1; t=0.75 gives 0.25.
            return 1.0 + (rawTime - 2.0) * rawTime;
        }
    }

    private static double easeInCubic(double time) {
        return time * time * time;
    }

    private static double easeOutCubic(double time) {
        // The cube is taken of t-1; t=0.5 gives -0.125 + 1 = 0.875.
        double diff = (time - 1.0);
        return (diff * diff * diff) + 1.0;
    }

    private static double easeInOutCubic(double time) {
        if (time < 0.5) {
            return (4* time * time * time);
        }
        else {
            // Mirrors the first branch: t=0.75 gives diff -0.5 and 0.9375, and both branches give
            // 0.5 at t=0.5.
            double diff = 2 * time - 2;
            return 0.5 * diff * diff * diff + 1.0;
        }
    }

    private static double easeInQuart(double time) {
        return time * time * time * time;
    }

    private static double easeOutQuart(double time) {
        double diff = time - 1;
        // t=0.5 gives 1 - 0.0625 = 0.9375.
        return -(diff * diff * diff * diff) + 1;
    }

    private static double easeInOutQuart(double time) {
        if (time < 0.5) {
            // Both branches give 0.5 at t=0.5: 8·0.0625 here and -0.5·1 + 1 below.
            return 8 * time * time * time * time;
        }
        else {
            double diff = 2 * time - 2.0;
            return -0.5 * diff * diff * diff * diff + 1;
        }
    }

    private static double easeInQuint(double time) {
        return time * time * time * time * time;
    }

    private static double easeOutQuint(double time) {
        double diff = time - 1;
        return diff * diff * diff * diff * diff + 1;
    }

    private static double easeInOutQuint(double time) {
        if (time < 0.5) {
            // 16·t⁵ is 0.5 at t=0.5, matching the other branch where diff is -1.
            return 16 * time * time * time * time * time;
        }
        else {
            double diff = 2 * time - 2;
            return 0.5 * diff * diff * diff * diff * diff + 1;
        }
    }

    private static double easeInSine(double time) {
        // Quarter wave shifted down by one: t=0 gives sin(-π/2) + 1 = 0, t=0.5 gives about 0.293.
        return Math.sin((time - 1) * PI_2) + 1;
    }

    private static double easeOutSine(double time) {
        // t=0.5 gives sin(π/4), about 0.707.
        return Math.sin(time * PI_2);
    }

    private static double easeInOutSine(double time) {
        // Half a cosine period, symmetric about t=0.5, where it returns 0.5.
        return 0.5 * (1 - Math.cos(time * Math.PI));
    }

    private static double easeInExpo(double time) {
        // The formula alone gives 2^-10, about 0.001, at t=0, so t=0 is returned as is to start
        // exactly at 0; t=0.5 gives 2^-5 = 0.03125.
        return (time != 0) ? (Math.pow(2, 10 * (time - 1))) : time;
    }

    private static double easeOutExpo(double time) {
        // Likewise 1 - 2^-10 would fall short at t=1, so t=1 is returned exactly; t=0.5 gives
        // 0.96875.
        return (time != 1) ? (1 - Math.pow(2, -10 * time)) : time;
    }

    private static double easeInOutExpo(double time) {
        // Endpoints pass through unchanged for the same reason; t=0.25 gives 0.5·2^-5 = 0.015625,
        // t=0.5 takes the second branch and gives 0.5, and t=0.75 gives 0.984375.
        if (time != 0 && time != 1.0) {
            if (time < 0.5) {
                time = 0.5 * Math.pow(2, (20 * time) - 10);
            }
            else {
                time = -0.5 * Math.pow(2, (-20 * time) + 10) + 1;
            }
        }
        return time;
    }

    private static double easeInCirc(double time) {
        // t=0.5 gives 1 - √0.75 ≈ 0.134; with |t| > 1 the root's argument goes negative and
        // Math.sqrt returns NaN.
        return 1 - Math.sqrt(1 - time * time);
    }

    private static double easeOutCirc(double time) {
        // (2-t)·t equals 1 - (t-1)², a quarter circle; t=0.5 gives √0.75 ≈ 0.866, and t outside
        // 0..2 gives NaN.
        return Math.sqrt((2 - time) * time);
    }

    private static double easeInOutCirc(double time) {
        if (time < 0.5) {
            // t=0.25 gives 0.5·(1 - √0.75) ≈ 0.067; both branches give 0.5 at t=0.5.
            return 0.5 * (1 - Math.sqrt(1 - (4 * (time * time))));
        }
        else {
            double diff = 2 * time - 2;
            return 0.5 * (Math.sqrt(1 - (diff * diff)) + 1);
        }
    }

    private static double easeInElastic(double time) {
        // A sine making 13/4 turns over the range, scaled by an envelope growing from 2^-10 to 1;
        // it swings below 0 and ends at 1 because sin(13π/2) is 1.
        return Math.sin(13 * PI_2 * time) * Math.pow(2, 10 * (time - 1));
    }

    private static double easeOutElastic(double time) {
        // Mirror of elastic-in: the envelope decays from 1 at t=0, where sin(-13π/2) is -1 and the
        // result is 0, toward the resting value 1.
        return Math.sin(-13 * PI_2 * (time + 1)) * Math.pow(2, -10 * time) + 1;
    }

    private static double easeInOutElastic(double time) {
        if (time < 0.5) {
            // At t=0.5 both halves give 0.5: this one through sin(13π/2) = 1, the other through
            // 0.5·(-1 + 2).
            return 0.5 * Math.sin(13 * PI_2 * (2 * time)) * Math.pow(2, 10 * ((2 * time) - 1));
        }
        else {
            return 0.5 * (Math.sin(-13 * PI_2 * ((2 * time - 1) + 1)) * Math.pow(2, -10 * (2 * time - 1)) + 2);
        }
    }

    private static double easeInBack(double time) {
        // A cube minus a half-wave pull, which dips below 0 before rising: t=0.5 gives 0.125 - 0.5
        // = -0.375, and t=1 gives 1.
        return time * time * time - Math.sin(time * Math.PI) * time;
    }

    private static double easeOutBack(double time) {
        double diff = (1 - time);
        // Point reflection of back-in about (0.5, 0.5): t=0.5 overshoots to 1.375 before settling
        // at 1.
        return 1 - (diff * diff * diff - Math.sin(diff * Math.PI) * diff);
    }

    private static double easeInOutBack(double time) {
        if (time < 0.5) {
            // t=0.25 gives rawTime 0.5 and 0.5·(-0.375) = -0.1875.
            double rawTime = 2.0 * time;
            return 0.5 * (rawTime * rawTime * rawTime - Math.sin(rawTime * Math.PI) * rawTime);
        }
        else {
            // rawTime counts down from 1 to 0 over the second half, applying back-out; t=0.75
            // gives 1.1875 and t=1 gives 1.
            double rawTime = 1.0 - (2.0 * time - 1.0);
            return 0.5 * (1.0 - (rawTime * rawTime * rawTime - Math.sin(rawTime * Math.PI) * rawTime)) + 0.5;
        }
    }

    private static double easeInBounce(double time) {
        // Reflects bounce-out in time and value, so the bounces happen near the start; t=0 gives 1
        // - 1 = 0.
        return 1.0 - easeOutBounce(1.0 - time);
    }
    
    private static double easeOutBounce(double time) {
        // Four parabolas: the first rises from 0, and each later one starts and ends at 1 at the
        // breakpoints 4/11, 8/11, 0.9 and 1, forming shrinking bounces; the second dips to 0.7 at
        // t=6/11, as 2.7 - 5.4 + 3.4.
        if (time < 4.0 / 11.0) {
            return (121.0 * time * time) / 16.0;
        }
        else if (time < 8.0 / 11.0) {
            return (363.0 / 40.0 * time * time) - (99.0 / 10.0 * time) + 17.0 / 5.0;
        }
        else if (time < 0.9) {
            return (4356.0 / 361.0 * time * time) - (35442.0 / 1805.0 * time) + 16061.0 / 1805.0;
        }
        // The last and smallest bounce covers t from 0.9 up and returns 1 at t=1, as 10.8 - 20.52
        // + 10.72.
        return (54.0 / 5.0 * time * time) - (513.0 / 25.0 * time) + 268.0 / 25.0;
    }
    
    private static double easeInOutBounce(double time) {
        if (time < 0.5) {
            // The halves are scaled into 0..0.5 and 0.5..1 and meet at 0.5 when t=0.5.
            return easeInBounce(time * 2.0) * 0.5;
        }
        else {
            return easeOutBounce(time * 2.0 - 1.0) * 0.5 + 0.5;
        }
    }
}
