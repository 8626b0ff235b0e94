package se.obvonia.standin;

import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.oscim.renderer.GLMatrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native half of vtm's GLMatrix (vtm-jni, built for Android devices only): the same column-major
 * 4x4 matrices, kept here and computed with android.opengl.Matrix, so that a map's viewport works without a device.
 */
@Implements(GLMatrix.class)
public class GLMatrixShadow {

    private static final List<float[]> matrices = new ArrayList<>();

    private static synchronized float[] of(long pointer) {
        return matrices.get((int) pointer - 1);
    }

    @Implementation
    protected static synchronized long alloc() {
        matrices.add(new float[16]);
        return matrices.size();
    }

    @Implementation
    protected static ByteBuffer getBuffer(long pointer) {
        return ByteBuffer.allocateDirect(16 * 4);
    }

    @Implementation
    protected static void delete(long pointer) {
    }

    @Implementation
    protected static void set(long pointer, float[] values) {
        System.arraycopy(values, 0, of(pointer), 0, 16);
    }

    @Implementation
    protected static void get(long pointer, float[] values) {
        System.arraycopy(of(pointer), 0, values, 0, 16);
    }

    @Implementation
    protected static void copy(long pointer, long source) {
        set(pointer, of(source));
    }

    @Implementation
    protected static void identity(long pointer) {
        Matrix.setIdentityM(of(pointer), 0);
    }

    @Implementation
    protected static void smul(long pointer, long left, long right) {
        float[] product = new float[16];
        Matrix.multiplyMM(product, 0, of(left), 0, of(right), 0);
        set(pointer, product);
    }

    @Implementation
    protected static void smulrhs(long pointer, long right) {
        smul(pointer, pointer, right);
    }

    @Implementation
    protected static void smullhs(long pointer, long left) {
        smul(pointer, left, pointer);
    }

    @Implementation
    protected static void strans(long pointer, long source) {
        float[] transposed = new float[16];
        Matrix.transposeM(transposed, 0, of(source), 0);
        set(pointer, transposed);
    }

    @Implementation
    protected static void prj(long pointer, float[] vector) {
        project(pointer, vector, 0, vector, 0, 3);
    }

    @Implementation
    protected static void prj3D(long pointer, float[] vectors, int offset, int count) {
        for (int i = 0; i < count; i++) {
            project(pointer, vectors, offset + i * 3, vectors, offset + i * 3, 3);
        }
    }

    @Implementation
    protected static void prj2D(long pointer, float[] points, int offset, int count) {
        prj2D2(pointer, points, offset, points, offset, count);
    }

    @Implementation
    protected static void prj2D2(long pointer, float[] source, int sourceOffset, float[] target, int targetOffset, int count) {
        for (int i = 0; i < count; i++) {
            project(pointer, source, sourceOffset + i * 2, target, targetOffset + i * 2, 2);
        }
    }

    // The point's first size coordinates (the others 0, w 1) times the matrix, divided by w
    private static void project(long pointer, float[] source, int sourceOffset, float[] target, int targetOffset, int size) {
        float[] point = {0, 0, 0, 1};
        System.arraycopy(source, sourceOffset, point, 0, size);
        float[] projected = new float[4];
        Matrix.multiplyMV(projected, 0, of(pointer), 0, point, 0);
        for (int i = 0; i < size; i++) {
            target[targetOffset + i] = projected[i] / projected[3];
        }
    }

    @Implementation
    protected static void setRotation(long pointer, float angle, float x, float y, float z) {
        Matrix.setRotateM(of(pointer), 0, angle, x, y, z);
    }

    @Implementation
    protected static void setScale(long pointer, float x, float y, float z) {
        identity(pointer);
        Matrix.scaleM(of(pointer), 0, x, y, z);
    }

    @Implementation
    protected static void setTranslation(long pointer, float x, float y, float z) {
        Matrix.setIdentityM(of(pointer), 0);
        Matrix.translateM(of(pointer), 0, x, y, z);
    }

    @Implementation
    protected static void setTransScale(long pointer, float x, float y, float scale) {
        setTranslation(pointer, x, y, 0);
        Matrix.scaleM(of(pointer), 0, scale, scale, 1);
    }

    @Implementation
    protected static void setValueAt(long pointer, int position, float value) {
        of(pointer)[position] = value;
    }
}
