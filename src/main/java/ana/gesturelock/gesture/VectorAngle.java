/*
 * Returns an angle in radians between two vectors of x,y pairs from their summed dot and cross
 * terms, or π/2 when the dot sum is zero.
 */
package ana.gesturelock.gesture;

public final class VectorAngle {
    static float angleBetween(float[] v1, float[] v2) {
        float length = v1.length;
        float sum = 0;
        float a = 0;
        for (int i = 0; i < length; i += 2) {
            sum += v1[i] * v2[i] + v1[i + 1] * v2[i + 1];
            a += v1[i] * v2[i + 1] - v1[i + 1] * v2[i];
        }

        if (sum != 0) {
            float tan = a / sum;
            double cos = Math.cos(Math.atan(tan));
            return (float) Math.acos(a * (tan * cos) + sum * cos);
        } else {
            return (float) Math.PI / 2;
        }
    }
}
