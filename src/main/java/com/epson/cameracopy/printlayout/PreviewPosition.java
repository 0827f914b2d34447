package com.epson.cameracopy.printlayout;

import android.graphics.Rect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/*Class for position management on preview(screen)*/
class PreviewPosition implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final int MOVABLE_PREVIE_PIXEL = 10;    //Drag limit on preview
    static public final double MIN_IMAGE_RATE = 0.25;    //Scale min 25%
    static public final double MAX_IMAGE_RATE = 4.0;    //Scale max 400%

    //Rect on screen assigned to paper size
    private transient Rect mPreviewPaperRect = new Rect();
    /**
     * Fraction of the screen that the paper may fill, leaving a border around it.
     */
    private double mPreviewPaperRate = 0.98; // 98%
    private int mPaperActualWidth = 210;    //Default width mm
    private int mPaperActualHeight = 297;   //Default height mm
    private int mPrtimageActualWidth;    //Print data actual width
    private int mPrtimageActualHeight;    //Print data actual height
    private int mScreenWidth;    //Screen width
    private int mScreenHeight;    //Screen height
    private int mPaperTo3mActualLeftMargin;    //Left margin for 3m printing from end of paper
    private int mPaperTo3mActualTopMargin;    //Top margin for 3m printing from end of paper
    private int m3mPrintAreaActualWidth;    //PrintWidth for 3m printing
    private int m3mPrintAreaActualHeight;    //PrintHeight for 3m printing
    private int mBorderlessLeftMargin;    //Margin left of data for borderless printing
    private int mBorderlessTopMargin;    //Margin top of data for borderless printing
    private int mBorderlessDataWidth;    //Data Width for borderless printing
    private int mBorderlessDataHeight;    //Data Height for borderless printing
    private boolean mBorderlessMode;    //Borderless mode
    /**
     * Screen pixels per actual unit. This is 0 until calcPreviewPaperSize succeeds.
     */
    private double mActualPreviewRate;    //Ratio between actual image data size and onscreen size
    private boolean mFitSizeMode;       //true:Mode Fit to paper size
    //Movable range (left, top, right bottom)
    private int[] mPreviewMovableArea = new int[4];
    //Onscreen image data
    private final PreviewRect mPrtimagePreviewPosition = new PreviewRect();
    private transient Rect mScaledPrtimagePreviewRect = new Rect();
    /**
     * Applied only in getPrtimageRotation. It is not part of the preview rect's rotation.
     */
    private int mPrintTargetAddRotation; //Additional rotation for printing

    /**
     * Constructor
     */
    public PreviewPosition() {
    }

    /**
     * Constructor
     * 
     * @param previewPaperRate paper mask assignment ratio
     */
    public PreviewPosition(double previewPaperRate) {
        mPreviewPaperRate = previewPaperRate;
    }

    /**
     * Register preview image data size
     * 
     * @param planeWidth
     *            Preview image data size (width)
     * @param planeHeight
     *            Preview image data size (height)
     */
    public void setPrtimageActualSize(int planeWidth, int planeHeight) {
        mPrtimageActualWidth = planeWidth;
        mPrtimageActualHeight = planeHeight;
    }

    /*
     * Preview image data size
     * 
     * @return Preview image data size, index0 width, index1 height
     */
    public int[] getPrtImageActualSIze() {
        return new int[]{mPrtimageActualWidth, mPrtimageActualHeight};
    }

    /**
     * Register screen size
     * 
     * @param screenWidth    screen size(width) [pixel]
     * @param screenHeight    screen size(height) [pixel]
     */
    public void setScreenSize(int screenWidth, int screenHeight) {
        // This only stores the size. calcSizeAndPositionOnScreen must run before the rect is
        // valid.
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
    }

    /**
     * Change screen size and recalculate the positions on screen
     * 
     * @param screenWidth    screen size(width) [pixel]
     * @param screenHeight    screen size(height) [pixel]
     */
    public void changeScreenSize(int screenWidth, int screenHeight) {
        // A rate of 0 means no layout has been calculated yet. Returning here also avoids dividing
        // by zero below.
        if (mActualPreviewRate <= 0) {
            return;
        }
        if (screenWidth <= 0 || screenHeight <= 0) {
            return;
        }
        // An unchanged size returns early, so repeated calls do not add truncation drift from the
        // pixel-to-actual round trip.
        if (mScreenWidth == screenWidth && mScreenHeight == screenHeight) {
            return;
        }
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;

        // These hold the image's left-top offset from the paper's left-top in actual units,
        // despite the names. They must be read before calcPreviewPaperSize changes the rate and
        // the paper rect, or the old on-screen offset would be divided by the new rate.
        double tgtCenterX = (mPrtimagePreviewPosition.getLeft() - mPreviewPaperRect.left) / mActualPreviewRate;
        double tgtCenterY = (mPrtimagePreviewPosition.getTop() - mPreviewPaperRect.top) / mActualPreviewRate;

        calcPreviewPaperSize();

        // setX1Size reapplies the current scale and rotation, so the user's zoom and rotation
        // survive the resize.
        int screenWidthX1 = (int) (mPrtimageActualWidth * mActualPreviewRate);
        int screenHeightX1 = (int) (mPrtimageActualHeight * mActualPreviewRate);
        mPrtimagePreviewPosition.setX1Size(screenWidthX1, screenHeightX1);

        // Left and top are set only after setX1Size, because PreviewRect stores a center derived
        // from the current scaled size.
        mPrtimagePreviewPosition.setLeft(mPreviewPaperRect.left
                + (int) (tgtCenterX * mActualPreviewRate));
        mPrtimagePreviewPosition.setTop(mPreviewPaperRect.top
                + (int) (tgtCenterY * mActualPreviewRate));
        // The paper rect has moved, so the drag limits must be rebuilt from it.
        setMovableArea();
    }

    /**
     * Setting up paper size and borderless related information
     * 
     * @param paperWidth    Paper size(width)
     * @param paperHeight    Paper size(height)
     * @param borderFreeMarginLeft    Left margin for 3m printing from end of paper
     * @param borderFreeMarginTop    Top margin for 3m printing from end of paper
     * @param width3mPrintableWidth    Print width for 3m printing
     * @param width3mPrintableHeight    Print height for 3m printing
     * @param borderlessLeftMargin    Margin left of data for borderless printing
     * @param borderlessTopMargin    Margin top of data for borderless printing
     * @param borderlessDataWidth    Width of data for borderless printing
     * @param borderlessDataHeight    Height of data for borderless printing
     */
    public void setPaperSize(int paperWidth, int paperHeight,
                             int borderFreeMarginLeft, int borderFreeMarginTop,
                             int width3mPrintableWidth, int width3mPrintableHeight,
                             int borderlessLeftMargin, int borderlessTopMargin,
                             int borderlessDataWidth, int borderlessDataHeight) {
        mPaperActualWidth = paperWidth;
        mPaperActualHeight = paperHeight;
        mPaperTo3mActualLeftMargin = borderFreeMarginLeft;
        mPaperTo3mActualTopMargin = borderFreeMarginTop;
        m3mPrintAreaActualWidth = width3mPrintableWidth;
        m3mPrintAreaActualHeight = width3mPrintableHeight;
        mBorderlessLeftMargin = borderlessLeftMargin;
        mBorderlessTopMargin = borderlessTopMargin;
        mBorderlessDataWidth = borderlessDataWidth;
        mBorderlessDataHeight = borderlessDataHeight;
    }

    /**
     * Margin for 3m printing and printable area information
     * 
     * @return Margin for 3m printing and printable area [pixel] in the place of index0 Margin left for 3m printing, index1 Margin top for 3m printing, index2 Width of printable area, and index3 Height of printable area
     */
    public int[] getPaperMaginAnd3mPrintableArea() {
        int[] paperMargin = new int[4];
        // Truncated to pixels. All values are 0 until a rate has been calculated.
        paperMargin[0] = (int) (mPaperTo3mActualLeftMargin * mActualPreviewRate);
        paperMargin[1] = (int) (mPaperTo3mActualTopMargin * mActualPreviewRate);
        paperMargin[2] = (int) (m3mPrintAreaActualWidth * mActualPreviewRate);
        paperMargin[3] = (int) (m3mPrintAreaActualHeight * mActualPreviewRate);
        return paperMargin;
    }

    /**
     * Calculate the size of the screen related to the paper size and the print data and the position left-top
     */
    public void calcSizeAndPositionOnScreen() {
        // Order matters: the image size needs the rate and the paper rect, and the drag limits
        // need the paper rect.
        calcPreviewPaperSize();
        initPreviewPrtimageRect();
        setMovableArea();
    }

    /*
     * Set the movable range
     */
    private void setMovableArea() {
        //Drawable range
        mPreviewMovableArea[0] = mPreviewPaperRect.left + MOVABLE_PREVIE_PIXEL;
        mPreviewMovableArea[1] = mPreviewPaperRect.top + MOVABLE_PREVIE_PIXEL;
        mPreviewMovableArea[2] = mPreviewPaperRect.right - MOVABLE_PREVIE_PIXEL;
        mPreviewMovableArea[3] = mPreviewPaperRect.bottom - MOVABLE_PREVIE_PIXEL;

        // In borderless mode the whole paper rect is the drag range.
        if (mBorderlessMode == false) {
            //Margin size of the printer printable area and the printer printable area for 3m printing
            int[] paperMargin = getPaperMaginAnd3mPrintableArea();

            mPreviewMovableArea[0] += paperMargin[0];
            mPreviewMovableArea[1] += paperMargin[1];
            // Right and bottom are replaced rather than adjusted, so the limits follow the 3m
            // printable area. With paper left 20, margin 5 px and print width 400 px, the limits
            // are 35 and 20 + 5 + 400 - 10 = 415.
            mPreviewMovableArea[2] = mPreviewPaperRect.left + paperMargin[0] + paperMargin[2] - MOVABLE_PREVIE_PIXEL;
            mPreviewMovableArea[3] = mPreviewPaperRect.top + paperMargin[1] + paperMargin[3] - MOVABLE_PREVIE_PIXEL;
        }
    }
    
    /*
     * Set the size and initial position of the print image on the preview screen
     */
    private void initPreviewPrtimageRect(){
        // A right edge of 0 or less means the paper rect has not been calculated yet.
        if ((mPreviewPaperRect.right <= 0) || (mPreviewPaperRect.width() <= 0)
                || (mPrtimageActualWidth <= 0) || (mPrtimageActualHeight <= 0)) {
            return;
        }

        mFitSizeMode = false;

        //Scale initialized to 100%
        mPrtimagePreviewPosition.setScale(1.0);
        //Rotation is returned to 0 degrees
        mPrtimagePreviewPosition.resetRotate();

        // Rounded to nearest: 210 x 5.04 + 0.5 = 1058.9 gives 1058.
        int scaledWidth = (int) (mPrtimageActualWidth * mActualPreviewRate + 0.5);
        int scaledHeight = (int) (mPrtimageActualHeight * mActualPreviewRate + 0.5);
        //Size at 100% scale on the preview screen
        mPrtimagePreviewPosition.setX1Size(scaledWidth, scaledHeight);
        //The initial position of data is left-top
        mPrtimagePreviewPosition.setLeft(mPreviewPaperRect.left);
        // Set after setX1Size so the stored center uses the new scaled size.
        mPrtimagePreviewPosition.setTop(mPreviewPaperRect.top);
    }
    
    /*
     * Calculate the size of the screen related to the paper size
     */
    private void calcPreviewPaperSize() {
        // On invalid sizes the previous rate and rect are kept. The rate stays 0 until the first
        // successful call, and other methods check for that.
        if (mScreenWidth <= 0 || mScreenHeight <= 0 || mPaperActualWidth <= 0 || mPaperActualHeight <= 0) {
            return;
        }

        mFitSizeMode = false;
        //Since the aspect ratio can not be matched, the smaller ratio is used
        mActualPreviewRate = Math.min(mScreenWidth * mPreviewPaperRate
                / mPaperActualWidth
                , mScreenHeight * mPreviewPaperRate / mPaperActualHeight);
        //onScreen paper size rectangle
        mPreviewPaperRect.setEmpty();
        mPreviewPaperRect.right = (int) (mPaperActualWidth
                * mActualPreviewRate);
        mPreviewPaperRect.bottom = (int) (mPaperActualHeight
                * mActualPreviewRate);
        //Center the paper rectangle on the screen
        int offsetX = (mScreenWidth - mPreviewPaperRect.right) / 2;
        int offsetY = (mScreenHeight - mPreviewPaperRect.bottom) / 2;
        mPreviewPaperRect.offsetTo(offsetX, offsetY);
    }

    /**
     * Move the Print data on the screen
     * 
     * @param dx Move distance(width)
     * @param dy Move distance(height)
     */
    public void move(int dx, int dy) {
        mPrtimagePreviewPosition.move(dx, dy);
        adjustPrtimagePosition();
    }

    /**
     * Get the preview screen paper mask information
     * 
     * @return Preview screen paper mask information on screen
     */
    public Rect getPreviewPaperRect() {
        // This returns the internal rect itself, so a caller's changes alter the layout.
        return mPreviewPaperRect;
    }

    /**
     * Get the preview screen rectangle of the print data
     * 
     * @return Preview screen rectangle of the print data on screen
     */
    public Rect getPreviewPrtimageRect() {
        // The same Rect instance is refilled and returned on every call.
        mScaledPrtimagePreviewRect.left = mPrtimagePreviewPosition.getLeft();
        mScaledPrtimagePreviewRect.right = mPrtimagePreviewPosition.getRight();
        mScaledPrtimagePreviewRect.top = mPrtimagePreviewPosition.getTop();
        mScaledPrtimagePreviewRect.bottom = mPrtimagePreviewPosition.getBottom();
        return mScaledPrtimagePreviewRect;
    }

    /**
     * Getting rotation information
     * 
     * @return Rotation information 0:Vertical unrotated 1:90 degree rotation to right 2:180 degree rotation 3:270 degree rotation to right
     */
    public int getPrtimageRotation() {
        // The & 3 wraps the sum into 0..3. For example, 3 + 2 gives 1, and -1 gives 3.
        return (mPrtimagePreviewPosition.getRotation() + mPrintTargetAddRotation) & 3;
    }

    /**
     * Rotate 90 degree to the right
     */
    public void rotateRight90() {
        mPrtimagePreviewPosition.rotateRight90();
        adjustPrtimagePosition();
    }

    /**
     * Reverse the rotation state to the un-processed state before rotation
     */
    public void resetRotation() {
        mPrtimagePreviewPosition.resetRotate();
        adjustPrtimagePosition();
    }

    /**
     * Register the additional rotation related to the case where the print target data is printed in rotation
     * 
     * @param rotation Image data rotation value set
     */
    public void setPrintTargetAddRotation(int rotation) {
        mPrintTargetAddRotation = rotation;
    }

    /**
     * Get target scale
     * 
     * @return Scale ratio
     */
    public double getCurrentPrttargetScale() {
        return mPrtimagePreviewPosition.getScale();
    }

    /**
     * Associate the scale factor with the target
     * 
     * @param scaleFactor    Scale ratio
     */
    public void setScaleFactor(double scaleFactor) {
        double changeScaleFactor;
        changeScaleFactor = scaleFactor;
        // The scale is limited to 25%..400% of the 100% on-screen size.
        if (scaleFactor < MIN_IMAGE_RATE) {
            //Set minimum magnification
            changeScaleFactor = MIN_IMAGE_RATE;
        } else if (scaleFactor > MAX_IMAGE_RATE) {
            //Set maximum magnification
            changeScaleFactor = MAX_IMAGE_RATE;
        }

        mPrtimagePreviewPosition.setScale(changeScaleFactor);
        adjustPrtimagePosition();
    }

    /*
     * Check if the target is within the movable range after moving and revert
     */
    private void adjustPrtimagePosition() {
        // Each far edge is tested against the near limit, and each near edge against the far
        // limit. The image can go partly off the paper but always keeps some overlap.
        if (mPrtimagePreviewPosition.getRight() < mPreviewMovableArea[0]) {
            mPrtimagePreviewPosition.setRight(mPreviewMovableArea[0]);
        }
        if (mPrtimagePreviewPosition.getBottom() < mPreviewMovableArea[1]) {
            mPrtimagePreviewPosition.setBottom(mPreviewMovableArea[1]);
        }
        if (mPrtimagePreviewPosition.getLeft() > mPreviewMovableArea[2]) {
            mPrtimagePreviewPosition.setLeft(mPreviewMovableArea[2]);
        }
        if (mPrtimagePreviewPosition.getTop() > mPreviewMovableArea[3]) {
            mPrtimagePreviewPosition.setTop(mPreviewMovableArea[3]);
        }
        // Any move, rotation or scale change ends fit-to-paper mode.
        mFitSizeMode = false;
    }

    /**
     * Initialize the image data position on the preview screen
     */
    public void resetPrtimagePosition() {
        // Resets scale and rotation as well as the position. The movable area is not recomputed
        // here.
        initPreviewPrtimageRect();
    }

    /**
     * Data position, size, rotation information (actual size)
     * 
     * @return Actual size of data, position relative to the left-top of the paper, and rotation
     */
    public PreviewView.SizeAndPosition getPrintSizeAndPosition() {
        if (mActualPreviewRate <= 0) {
            return null;
        }
        // Pixel values are divided back to actual units relative to the paper's left-top and
        // truncated. Returns null before the first layout.
        PreviewView.SizeAndPosition sizeAndPosition = new PreviewView.SizeAndPosition(
                (int) (mPrtimagePreviewPosition.getWidth() / mActualPreviewRate),
                (int) (mPrtimagePreviewPosition.getHeight() / mActualPreviewRate),
                (int) ((mPrtimagePreviewPosition.getLeft() - mPreviewPaperRect.left)
                        / mActualPreviewRate)
                , (int) ((mPrtimagePreviewPosition.getTop() - mPreviewPaperRect.top)
                        / mActualPreviewRate)
                , getPrtimageRotation());
        return sizeAndPosition;
    }

    /**
     * Data position, size, rotation, layout area information
     * 
     * @param borderless true:borderless printing
     * @return Actual size of data position, size, rotation and size of the layout area
     */
    public ImageAndLayout getImageAndLayout(boolean borderless) {
        if (mActualPreviewRate <= 0) {
            return null;
        }
        ImageAndLayout imageAndLayout = new ImageAndLayout();
        double layoutLeft;
        double layoutTop;
        // Borderless data starts outside the paper edge, so its margin is added. Bordered offsets
        // are made relative to the 3m printable area: an offset of 10 with a margin of 3 gives 7.
        // These values stay as doubles.
        if (borderless) {
            imageAndLayout.setLayoutAreaSize(mBorderlessDataWidth, mBorderlessDataHeight);
            layoutLeft = ((mPrtimagePreviewPosition.getLeft() - mPreviewPaperRect.left)
                    / mActualPreviewRate + mBorderlessLeftMargin);
            layoutTop = ((mPrtimagePreviewPosition.getTop() - mPreviewPaperRect.top)
                    / mActualPreviewRate + mBorderlessTopMargin);
        } else {
            imageAndLayout.setLayoutAreaSize(m3mPrintAreaActualWidth, m3mPrintAreaActualHeight);
            layoutLeft = ((mPrtimagePreviewPosition.getLeft() - mPreviewPaperRect.left)
                    / mActualPreviewRate - mPaperTo3mActualLeftMargin);
            layoutTop = ((mPrtimagePreviewPosition.getTop() - mPreviewPaperRect.top)
                    / mActualPreviewRate - mPaperTo3mActualTopMargin);
        }
        imageAndLayout.setLayout(
                mPrtimagePreviewPosition.getWidth() / mActualPreviewRate,
                mPrtimagePreviewPosition.getHeight() / mActualPreviewRate,
                layoutLeft,
                layoutTop,
                getPrtimageRotation());
        return imageAndLayout;
    }

    /**
     * When you click the Fit to paper size button
     */
    public void fitSize() {
        if (mPrtimageActualWidth > 0 && mPrtimageActualHeight > 0) {
            //Data under rotation
            int imageW = mPrtimageActualWidth;
            int imageH = mPrtimageActualHeight;
            // An odd rotation (90 or 270 degrees) swaps which side faces the paper width.
            if ((mPrtimagePreviewPosition.getRotation() & 1) != 0) {
                imageW = mPrtimageActualHeight;
                imageH = mPrtimageActualWidth;
            }
            //Largest magnification at which the data fits in the paper
            double scaleFactor = (double) mPaperActualWidth / imageW;
            double t = (double) mPaperActualHeight / imageH;
            if (scaleFactor > t) {
                scaleFactor = t;
            }
            if (scaleFactor > MAX_IMAGE_RATE) {
                scaleFactor = MAX_IMAGE_RATE;
            }
            // The limits apply after fitting, so very small or very large data may not exactly
            // fill the paper.
            if (scaleFactor < MIN_IMAGE_RATE) {
                scaleFactor = MIN_IMAGE_RATE;
            }

            mPrtimagePreviewPosition.setScale(scaleFactor);

            //Move to the left-top of the paper
            mPrtimagePreviewPosition.setLeft(mPreviewPaperRect.left);
            mPrtimagePreviewPosition.setTop(mPreviewPaperRect.top);
            // adjustPrtimagePosition is not called here, since it would clear this flag.
            mFitSizeMode = true;
        }
    }

    /**
     * Fit to paper size mode
     * 
     * @return  true:Fit to paper size mode
     */
    public boolean isFitSize() {
        return mFitSizeMode;
    }

    /**
     * Under borderless printing mode
     * 
     * @param borderless  true:no-border
     */
    public void setBorderless(boolean borderless) {
        mBorderlessMode = borderless;
    }

    /**
     * Rect is not Serializable, so its values are written manually
     * 
     * @param out    Object for output
     * @throws IOException
     */
    private void writeObject(ObjectOutputStream out)
            throws IOException {
        // Write order (left, right, top, bottom, for each rect in turn) must match readObject
        // exactly.
        out.defaultWriteObject();//mPreviewPaperRect not serial.
        out.writeInt(mPreviewPaperRect.left);
        out.writeInt(mPreviewPaperRect.right);
        out.writeInt(mPreviewPaperRect.top);
        out.writeInt(mPreviewPaperRect.bottom);

        //mScaledPrtimagePreviewRect not serial.
        out.writeInt(mScaledPrtimagePreviewRect.left);
        out.writeInt(mScaledPrtimagePreviewRect.right);
        out.writeInt(mScaledPrtimagePreviewRect.top);
        out.writeInt(mScaledPrtimagePreviewRect.bottom);
    }

    /**
     * Rect is not Serializable, so its values are read manually
     * 
     * @param in Object for getting
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Field initializers do not run for transient fields during deserialization, so these are
        // null until recreated here.
        mPreviewPaperRect = new Rect();
        mPreviewPaperRect.left = in.readInt();
        mPreviewPaperRect.right = in.readInt();
        mPreviewPaperRect.top = in.readInt();
        mPreviewPaperRect.bottom = in.readInt();

        mScaledPrtimagePreviewRect = new Rect();
        mScaledPrtimagePreviewRect.left = in.readInt();
        mScaledPrtimagePreviewRect.right = in.readInt();
        mScaledPrtimagePreviewRect.top = in.readInt();
        mScaledPrtimagePreviewRect.bottom = in.readInt();
    }

    /**
     * For the image data preview screen rectangle control
     */
    static class PreviewRect implements Serializable {
        private static final long serialVersionUID = 1L;
        private double mScale = 1.0;    //Scale ratio
        private int mX1Width, mX1Height;    //Original data size
        private int mScaledWidth, mScaledHeight;    //Scaled size
        private int mCx, mCy;    //Center coordinates
        private int mRotation;    //Rotation in steps of 90 degrees, 0 to 3

        /**
         * X1 size registration
         * 
         * @param x1Width    Width at 100% scale [pixel]
         * @param x1Height    Height at 100% scale [pixel]
         */
        public final void setX1Size(int x1Width, int x1Height) {
            mX1Width = x1Width;
            mX1Height = x1Height;
            // Recalculates the scaled size with the existing scale and rotation.
            setScale(mScale);
        }

        /**
         * Set the coordinates of the left end
         * 
         * @param left    The coordinates of the left end
         */
        public final void setLeft(int left) {
            // Integer halves cancel: setLeft(L) then getLeft() returns L for odd widths too.
            mCx = left + mScaledWidth / 2;
        }

        /**
         * Set the coordinates of the right (left + width)
         * 
         * @param right    coordinates of the right
         */
        public final void setRight(int right) {
            // Uses the current scaled width, so the scale and rotation must already be set.
            setLeft(right - mScaledWidth);
        }

        /**
         * Set the coordinates of the top
         * 
         * @param top    The coordinates of the top
         */
        public final void setTop(int top) {
            mCy = top + mScaledHeight / 2;
        }

        /**
         * Set the coordinates of the bottom
         * 
         * @param bottom    bottom coordinates
         */
        public final void setBottom(int bottom) {
            setTop(bottom - mScaledHeight);
        }

        /**
         * Get coordinates of the left
         * 
         * @return Coordinates of the left
         */
        public int getLeft() {
            return mCx - mScaledWidth / 2;
        }

        /**
         * Get coordinates of the right
         * 
         * @return Coordinates of the right
         */
        public int getRight() {
            return getLeft() + mScaledWidth;
        }

        /**
         * Get coordinates of the top
         * 
         * @return Coordinates of the top
         */
        public int getTop() {
            return mCy - mScaledHeight / 2;
        }

        /**
         * Get coordinates of the bottom
         * 
         * @return Bottom coordinates
         */
        public int getBottom() {
            return getTop() + mScaledHeight;
        }

        /**
         * Get width
         * 
         * @return Width
         */
        public int getWidth() {
            return mScaledWidth;
        }

        /**
         * Get height
         * 
         * @return Height
         */
        public int getHeight() {
            return mScaledHeight;
        }

        /**
         * Scale Settings
         * 
         * @param scale Scale
         */
        public void setScale(double scale) {
            mScale = scale;
            // Truncated. An odd rotation swaps the scaled width and height, while the center stays
            // put.
            mScaledWidth = (int) (mX1Width * mScale);
            mScaledHeight = (int) (mX1Height * mScale);
            //If rotation means swapping height and width
            if ((mRotation & 1) != 0) {
                mScaledWidth = (int) (mX1Height * mScale);
                mScaledHeight = (int) (mX1Width * mScale);
            }
        }

        /**
         * Scale get
         * 
         * @return Scale
         */
        public double getScale() {
            return mScale;
        }

        /**
         * Amount of movement specified
         * 
         * @param right move amount
         * @param down move amount
         */
        public void move(int right, int down) {
            mCx += right;
            mCy += down;
        }

        /**
         * Rotation information acquisition
         * 
         * @return Rotation information
         */
        public int getRotation() {
            return mRotation;
        }

        /**
         * Implementation rotation of 90 degrees to the right
         */
        public void rotateRight90() {
            mRotation++;
            // Wraps 3 back to 0, keeping the value in 0..3.
            if (mRotation >= 4) {
                mRotation = 0;
            }
            // Re-running setScale swaps the scaled width and height for the new rotation.
            setScale(mScale);
        }

        /**
         * Reverse the rotation information to the un-rotated state
         */
        public void resetRotate() {
            mRotation = 0;
            setScale(mScale);
        }
    }
}
