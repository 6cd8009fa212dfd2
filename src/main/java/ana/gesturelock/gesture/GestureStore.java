/*
 * Keeps the saved lock gesture in a file-backed GestureLibrary and its stroke count in a second
 * file, both cached in static fields. Creation trains the new gesture into a temporary copy of a
 * bundled reference library, and saveGesture then swaps that file in and records the stroke count.
 * Verification requires an equal stroke count, flattens strokes into one and accepts only a top
 * prediction labelled gesture above 2.0. When the platform recognizer returns NaN scores, a
 * reflective re-scoring is tried.
 */
package ana.gesturelock.gesture;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.gesture.Prediction;
import android.os.Build;
import android.util.Log;

import com.crashlog.core.ErrorLogger;
import com.reflection.ReflectionHelper;
import com.toolkit.storage.AppFiles;
import com.toolkit.storage.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeMap;

public final class GestureStore {
    /**
     * Cached library for the saved gesture; null means the next loadLibrary call reads the file
     * again.
     */
    private static GestureLibrary library;

    static GestureLibrary loadLibrary(Context context) {
        if (library == null) {
            library = GestureLibraries.fromFile(AppFiles.getFile("gesture", context));
            library.load();
        }

        return library;
    }

    /**
     * 0 means not yet read. A missing file or unparsable content caches 1, and that value is kept
     * until clearGestures resets it. For example, file text 3 caches 3, and text abc caches 1.
     */
    private static int cachedStrokeCount = 0;
    public static int readStrokeCount(Context context) {
        if (cachedStrokeCount <= 0) {
            String cs;

            try {
                File f = AppFiles.getFile("s0Tr6OKECNgjoEHMaZdb", context);
                if (f.exists()) {
                    InputStream is = new FileInputStream(f);
                    cs = IoUtils.readString(is);
                    is.close();
                } else {
                    cs = null;
                }

                cachedStrokeCount = cs == null ? 1 : Integer.parseInt(cs);
            } catch (Exception e) {
                cachedStrokeCount = 1;
            }
        }

        return cachedStrokeCount;
    }

    public static boolean matchesGesture(GestureLibrary library, int strokeCount, Gesture gesture) {
        // The stroke count is checked first, so a one-stroke drawing against a saved two-stroke
        // gesture fails without any recognition.
        if (strokeCount != gesture.getStrokesCount()) {
            return false;
        }

        ArrayList<Prediction> predictions = recognize(library, normalize(gesture));

        if (predictions != null && !predictions.isEmpty()) {
            Prediction p = predictions.get(0);
            //only the saved "gesture" entry can match, and only with a score above 2.0
            if ("sl".equals(p.name)) return false;///straight line
            if ("gesture".equals(p.name)) return p.score > 2.0;


            throw new IllegalArgumentException();
        }
        return false;
    }

    /**
     * Uses the platform recognizer and falls back to reflective scoring when any score is NaN. The
     * result can be null if the fallback throws, and callers check for that.
     */
    private static ArrayList<Prediction> recognize(GestureLibrary library, Gesture gesture) {
        ArrayList<Prediction> predictions = library.recognize(gesture);

        if (hasNaN(predictions)) {
            Log.i("test", "nan by system");

            predictions = recognizeWithFallback(library, gesture);

            if (hasNaN(predictions)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    ErrorLogger.log(String.format(Locale.US, "nan:%s;%s %s", Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL));
                }

                Log.i("test", "nan");
            }
        }

        return predictions;
    }

    private static boolean hasNaN(ArrayList<Prediction> pp) {
        if (pp != null) {
            for (Prediction p : pp) {
                if (Double.isNaN(p.score)) return true;
            }
        }

        return false;
    }

    /**
     * Rebuilds recognition through private android.gesture members. It builds the gesture's
     * feature vector with sequence- and orientation-sensitive settings, reads every instance
     * stored in the library's classifier, and scores each by the inverse of its angle to that
     * vector. Any reflective failure is logged and returns null.
     */
    private static ArrayList<Prediction> recognizeWithFallback(GestureLibrary library, Gesture gesture) {
        ArrayList<Prediction> predictions;
        try {
            Method method = Class.forName("android.gesture.Instance").getDeclaredMethod("createInstance", Integer.TYPE, Integer.TYPE, Gesture.class, String.class);
            method.setAccessible(true);
            Object instance = method.invoke(null, android.gesture.GestureStore.SEQUENCE_SENSITIVE,
                    android.gesture.GestureStore.ORIENTATION_SENSITIVE, gesture, null);

            Object store = ReflectionHelper.getFieldValue(library, "mStore");
            Object classifier = ReflectionHelper.getFieldValue(store, "mClassifier");

            float[] vector = (float[]) ReflectionHelper.getFieldValue(instance, "vector");
            ArrayList<?> instances = (ArrayList<?>) ReflectionHelper.invokeMethod(classifier, "getInstances");
            TreeMap<String, Double> map = new TreeMap<String, Double>();

            for (int i = 0; i < instances.size(); i++) {
                Object obj = instances.get(i);
                float[] v = (float[]) ReflectionHelper.getFieldValue(obj, "vector");
                // Instances with a different vector length cannot be compared and are skipped.
                if (v.length != vector.length) continue;
                double distance = VectorAngle.angleBetween(v, vector);
                if (Double.isNaN(distance)) Log.i("test", "nan found");
                double weight;
                // A zero angle gets the largest double; otherwise an angle of 0.5 gives weight 2
                // and 0.25 gives weight 4.
                if (distance == 0) {
                    weight = Double.MAX_VALUE;
                } else {
                    weight = 1 / distance;
                }
                String name = (String) ReflectionHelper.getFieldValue(obj, "label");
                Double bestWeight = map.get(name);
                // Only the best weight per label is kept, so two gesture instances weighted 2 and
                // 4 yield one gesture prediction scored 4.
                if (bestWeight == null || weight > bestWeight) {
                    map.put(name, weight);
                }
            }

            predictions = new ArrayList<Prediction>();
            for (String name : map.keySet()) {
                double weight = map.get(name);

                Constructor<Prediction> constructor = Prediction.class.getDeclaredConstructor(String.class, double.class);
                constructor.setAccessible(true);
                Prediction p = constructor.newInstance(name, weight);

                predictions.add(p);
            }
            Field comp = Class.forName("android.gesture.InstanceLearner").getDeclaredField("sComparator");
            comp.setAccessible(true);
            // The TreeMap iterates by label name, so the predictions are re-sorted with the
            // platform recognizer's own comparator, which is the order callers rely on when they
            // take element 0.
            Collections.sort(predictions, (Comparator<Prediction>) comp.get(null));
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.setKey("android", Build.VERSION.RELEASE);
            ErrorLogger.setKey("device", Build.MANUFACTURER + " " + Build.MODEL);
            ErrorLogger.logException(e);

            predictions = null;
        }

        return predictions;
    }

    /**
     * Replaces the saved library file with the temporary one built during creation, forces a
     * reload and trains the gesture into it once more, saving it again.
     */
    public static void saveGesture(Context context, Gesture gesture) {
        File oldFile = AppFiles.getFile("gesture", context);
        oldFile.delete();
        File tempFile = AppFiles.getFile("gesture_temp", context);
        tempFile.renameTo(oldFile);

        library = null;///force reload
        library = loadLibrary(context);

        trainLibrary(library, gesture);

        try {
            // The cache is updated before writing, so it holds the new count even if the write
            // fails. Three strokes are written as the text 3, replacing any earlier content.
            cachedStrokeCount = gesture.getStrokesCount();
            String s = "" + cachedStrokeCount;
            OutputStream os = new FileOutputStream(new File(context.getDir(null, Context.MODE_PRIVATE), "s0Tr6OKECNgjoEHMaZdb"), false);
            os.write(s.getBytes("UTF-8"));
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void trainLibrary(GestureLibrary library, Gesture gesture) {
        // Every sample shares the label gesture, and the library is written to its file after each
        // one.
        library.addGesture("gesture", normalize(gesture));
        library.save();
    }

    public static void clearGestures(Context context) {
        AppFiles.deleteFile("gesture", context);
        library = null;

        AppFiles.deleteFile("s0Tr6OKECNgjoEHMaZdb", context);
        cachedStrokeCount = 0;
    }

    /**
     * A single-stroke gesture passes through unchanged. Multiple strokes are joined in order into
     * one stroke of their x,y pairs with time 0, so strokes of 3 and 2 points give one stroke of 5
     * points.
     */
    private static Gesture normalize(Gesture gesture) {
        if (gesture.getStrokesCount() > 1) {
            ArrayList<GesturePoint> points = new ArrayList<GesturePoint>();
            for (GestureStroke stroke : gesture.getStrokes()) {
                for (int i = 0; i < stroke.points.length; i += 2) {
                    points.add(new GesturePoint(stroke.points[i], stroke.points[i + 1], 0));
                }
            }
            gesture = new Gesture();
            gesture.addStroke(new GestureStroke(points));
        }

        return gesture;
    }

    /**
     * Overwrites gesture_temp with the bundled reference library on each call. A failed copy is
     * ignored, and the library loads whatever the file holds.
     */
    static GestureLibrary loadDefaultLibrary(Context context) {
        File file = AppFiles.getFile("gesture_temp", context);

        InputStream is = context.getResources().openRawResource(Resources.Raw.sl);
        try {
            OutputStream os = new FileOutputStream(file);
            StreamUtils.copy(is, os);
        } catch (IOException e) {
        }

        GestureLibrary library = GestureLibraries.fromFile(file);
        library.load();
        return library;
    }

    public static void clearTempGesture(Context context) {
        AppFiles.deleteFile("gesture_temp", context);
    }

    static boolean isKnownGesture(GestureLibrary library, Gesture gesture) {
        // Only single-stroke gestures can count as known, and any label whose top score is above 5
        // does.
        if (gesture.getStrokesCount() != 1) return false;

        ArrayList<Prediction> predictions = recognize(library, gesture);

        if (predictions != null && !predictions.isEmpty()) {
            Prediction p = predictions.get(0);

            return p.score > 5.;
        } else {
            return false;
        }

    }
}
