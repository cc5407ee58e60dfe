/*
 * Holds one detected face. Its bounding box is fixed at construction, while landmark point lists
 * for eyes, mouth, nose and jaw grow through the add methods. setFacialFeatures fills pose and
 * image-quality values from a numeric array and updates the eye-closed flags from running minimum
 * eye features. Mouth openness is not stored; it is computed from the mouth landmarks on each
 * call.
 */
package com.elderia.android.widget;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class Face {

    private final int x;
    private final int y;
    private final int width;
    private final int height;

    /**
     * Stays null until setImage is called.
     */
    private byte[] image = null;

    private List<Point> leftEye = new ArrayList<>();
    private List<Point> rightEye = new ArrayList<>();
    private List<Point> mouth = new ArrayList<>();
    private List<Point> nose = new ArrayList<>();
    private List<Point> jaw = new ArrayList<>();

    private float yaw = 0;
    private float pitch = 0;
    private float roll = 0;
    /**
     * Starting at 10 means the first setFacialFeatures call takes any incoming eye value below 10.
     */
    private double leftEyeFeature = 10;
    private double rightEyeFeature = 10;

    private boolean leftEyeClosed = false;
    private boolean rightEyeClosed = false;

    private float acuity = 0;
    private float luma = 0;
    private float stddev = 0;
    private float psnr = 0;

    /**
     * Ordinals give the positions in the array read by setFacialFeatures; FF_END's ordinal, 9, is
     * the minimum length accepted.
     */
    public enum FacialFeatureIndex {
        FF_PITCH,
        FF_YAW,
        FF_ROLL,
        FF_LEFTEYE,
        FF_RIGHTEYE,
        FF_ACUITY,
        FF_LUMA,
        FF_STDDEV,
        FF_PSNR,
        FF_END
    }


    public Face(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * An eye counts as closed when its feature is below -0.2; for example, -0.3 sets closed and
     * -0.1 clears it.
     */
    private void setStatusOfEyesMouth(double leftEyeFeature, double rightEyeFeature) {

        if (leftEyeFeature < -0.2) {
            leftEyeClosed = true;
        } else {
            leftEyeClosed = false;
        }

        if (rightEyeFeature < -0.2) {
            rightEyeClosed = true;
        } else {
            rightEyeClosed = false;
        }
    }

    public void addLeftEye(int x, int y) {
        leftEye.add(new Point(x, y));
    }

    public void addRightEye(int x, int y) {
        rightEye.add(new Point(x, y));
    }

    public void addMouth(int x, int y) {
        mouth.add(new Point(x, y));
    }

    public void addNose(int x, int y) {
        nose.add(new Point(x, y));
    }

    public void addJaw(int x, int y) {
        jaw.add(new Point(x, y));
    }

    public float getAcuity() {
        return acuity;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getImage() {
        return image;
    }

    /**
     * Getters for the point lists return the stored lists themselves, so a caller's changes alter
     * this face.
     */
    public List<Point> getJaw() {
        return jaw;
    }

    public List<Point> getLeftEye() {
        return leftEye;
    }

    public double getLeftEyeFeature() {
        return leftEyeFeature;
    }

    public float getLuma() {
        return luma;
    }

    public List<Point> getMouth() {
        return mouth;
    }

    public double getMouthFeature() {
        // Fewer than six mouth points gives 0, which isMouthOpened treats as closed.
        if (mouth.size() < 6) return 0;
        // Vertical gap of points 5 and 4 over horizontal gap of points 2 and 0; for example, y 120
        // and 100 with x 80 and 0 gives 20/80 = 0.25.
        return (double) (mouth.get(5).y - mouth.get(4).y) / (mouth.get(2).x - mouth.get(0).x);
    }

    public List<Point> getNose() {
        return nose;
    }

    public float getPitch() {
        return pitch;
    }

    public float getPsnr() {
        return psnr;
    }

    public List<Point> getRightEye() {
        return rightEye;
    }

    public double getRightEyeFeature() {
        return rightEyeFeature;
    }

    public float getRoll() {
        return roll;
    }

    public float getStddev() {
        return stddev;
    }

    public int getWidth() {
        return width;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public float getYaw() {
        return yaw;
    }

    public boolean isLeftEyeClosed() {
        return leftEyeClosed;
    }

    public boolean isMouthOpened() {
        // With the 0.25 example above, the result exceeds 0.2, so the mouth counts as open.
        return getMouthFeature() > 0.2f;
    }

    public boolean isRightEyeClosed() {
        return rightEyeClosed;
    }

    public void setFacialFeatures(double[] ff) {
        // Shorter arrays are ignored entirely, leaving every earlier value unchanged.
        if (ff.length >= FacialFeatureIndex.FF_END.ordinal()) {
            // Only the smallest eye value ever seen is kept, so after -0.3 arrives a later 0.5
            // still leaves the eye marked closed.
            leftEyeFeature = Math.min(leftEyeFeature, ff[FacialFeatureIndex.FF_LEFTEYE.ordinal()]);
            rightEyeFeature = Math.min(rightEyeFeature, ff[FacialFeatureIndex.FF_RIGHTEYE.ordinal()]);
            setStatusOfEyesMouth(leftEyeFeature, rightEyeFeature);
            pitch = (float) ff[FacialFeatureIndex.FF_PITCH.ordinal()];
            yaw = (float) ff[FacialFeatureIndex.FF_YAW.ordinal()];
            roll = (float) ff[FacialFeatureIndex.FF_ROLL.ordinal()];
            acuity = (float) ff[FacialFeatureIndex.FF_ACUITY.ordinal()];
            luma = (float) ff[FacialFeatureIndex.FF_LUMA.ordinal()];
            stddev = (float) ff[FacialFeatureIndex.FF_STDDEV.ordinal()];
            psnr = (float) ff[FacialFeatureIndex.FF_PSNR.ordinal()];
        }
    }

    public void setImage(byte[] image) {
        this.image = image;
    }
}
