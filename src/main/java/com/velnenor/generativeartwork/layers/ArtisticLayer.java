package com.velnenor.generativeartwork.layers;

import android.graphics.RectF;
import android.opengl.Matrix;

import com.velnenor.generativeartwork.GenerativeArtWork;
import com.velnenor.generativeartwork.gl.Letter;
import com.velnenor.generativeartwork.gl.LetterStock;
import com.velnenor.generativeartwork.helper.OutputSymbols;
import com.velnenor.generativeartwork.language.LanguageData;
import com.velnenor.generativeartwork.language.LanguageRules;
import com.velnenor.generativeartwork.render.FontRenderer;

import java.util.ArrayList;

/**
 * A layer that renders one or two letters
 */
public final class ArtisticLayer implements ColorChangeListener, GenerativeLayer {

    private static final String TAG = ArtisticLayer.class.getName();

    /** The scaling factor for the font */
    private static float SCALE_FACTOR = 0.9f;

    /* The initial size of the viewport */
    private static float REFERENCE_SIZE = 1080;

    /* The array containing the color sets used for the letter */
    private float[][][] colorSets = new float[0][2][4];

    /* The size of the viewport */
    private float[] viewSize = {REFERENCE_SIZE, REFERENCE_SIZE};
    private float rotation = 0;
    private float offsetX = 0;
    private float offsetY = 0;
    private float scale = 1;

    /* The transformation matrix used for the font */
    private final float[] matrix = new float[16];
    private boolean needsTransform = false;

    /* The list of all the color change listeners */
    private final ArrayList<ColorChangeListener> listeners = new ArrayList<ColorChangeListener>();

    /* This object will rasterize the given string of two characters */
    private final FontRenderer fontRenderer = new FontRenderer();
    /* This contains the integrated program for the given letter */
    private final Letter letter = new Letter();
    /* This contains the letter stock */
    private final LetterStock letterStock = new LetterStock();
    private float letterHalfWidth = 0;

    /* Indicator if the letter needs rasterizing or not */
    private boolean fontMode = true;

    /* The artwork the resources were attached from */
    private GenerativeArtWork artWork = null;
    /* True if the resources have been created */
    private boolean attached = false;

    /**
     * Constructor
     */
    ArtisticLayer() {
    }

    /**
     * Updates the matrix used for rendering the letter
     */
    private void updateMatrix() {
        // We scale by 1/1.5 in X.
        Matrix.setIdentityM(matrix, 0);
        // Matrix calls multiply on the right, so vertices get these steps in reverse order: scale,
        // lift by remainder, offset, rotation adjustment, rotation, and finally the X squeeze,
        // e.g. width 1 becomes about 0.667.
        Matrix.scaleM(matrix, 0, 1 / 1.5f, 1, 1);
        Matrix.rotateM(matrix, 0, rotation, 0, 0, 1);
        // The adjustment is 1 - cos(angle), e.g. 0 at 0 degrees and 0.5 at 60 degrees.
        float adjustY = (float)(1 - Math.cos(Math.toRadians(rotation)));
        Matrix.translateM(matrix, 0, 0, -adjustY, 0);
        // Offsets are divided by scale, e.g. dx 0.2 at scale 2 moves by -0.1.
        Matrix.translateM(matrix, 0, -offsetX / scale, -offsetY / scale, 0);
        float remainder = (1 - scale);
        // Scaling is anchored at y = 1. At scale 0.8 a point at y = 1 becomes 0.8 and the 0.2
        // shift brings it back to 1.
        Matrix.translateM(matrix, 0, 0, remainder, 0);
        Matrix.scaleM(matrix, 0, scale, scale, scale);
    }

    /**
     * Releases the resources of the letter and the letter stock
     */
    synchronized void release() {
        // release all the letters
        if (attached) {
            // Only attached resources are released, so a repeated release does nothing. Clearing
            // the flag lets the next attach reload them.
            letter.release();
            letterStock.release();
        }
        attached = false;
    }

    /**
     * Updated the language data for the given characters. If all the data
     * hasn't been initialized the this will fail silently and when the
     * resources are attached again the rendered will be reset to it's state
     * before the release
     *
     * @param character1 the first character
     * @param character2 the second character
     */
    public void setCharacters(char character1, char character2) {
        // The constructor already applies the language rules.
        LanguageData dd = new LanguageData(character1, character2);

        // The information in dd describes how, and what to draw.
        // Pass the required information to the Letter.
        if (dd.isLanguageAllowed && dd.blankCount < 2) {
            /* At least one character can be drawn with the font */
            if (needsTransform) {
                // Stock mode resets the matrix to identity. The stored transform is rebuilt here
                // from the last setTransform values when font mode returns.
                updateMatrix();
                needsTransform = false;
            }
            fontRenderer.setCharacters(dd.characters[0], dd.characters[1]);
            RectF rect = fontRenderer.getBounds(0);
            // Kept for draw, which passes it to the renderer on every frame.
            letterHalfWidth = (rect.right - rect.left) / 2.0f;
            if (dd.blankCount > 0) {
                // -1 as the second index means one stock image goes with the single font glyph.
                letter.setStockIndices(LanguageRules.getFirstStockIndex(dd), -1);
                letter.setType(Letter.Type.FONT_AND_STOCK_IMAGES);
            } else {
                letter.setType(Letter.Type.FONT_IMAGE);
            }

            fontMode = true;
        } else {
            /* No rasterized letter needed */
            letter.setStockIndices(LanguageRules.getFirstStockIndex(dd),
                       LanguageRules.getSecondStockIndex(dd));
            letter.setType(Letter.Type.STOCK_IMAGES);
            Matrix.setIdentityM(matrix, 0);
            needsTransform = true;
            fontMode = false;
        }
        letter.setMatrix(matrix);

        // Pick the color set from the initial characters
        int index = LanguageRules.computeRuleIndex(dd, colorSets.length);
        onColorChanged(index);
        // For the listeners we have used the raw rules index in order to make
        // the classes loosely coupled
        for (ColorChangeListener listener : listeners) {
            listener.onColorChanged(index);
        }
    }

    /**
     * Set the transformations to be applied to the letter
     *
     * @param angle the rotation (in degress)
     * @param dx the translation along the X-axis
     * @param dy the translation along the Y-axis
     * @param scale the scaling factor
     */
    public void setTransform(float angle, float dx, float dy, float scale) {
        this.rotation = angle;
        this.offsetX = dx;
        this.offsetY = dy;
        this.scale = scale;
        updateMatrix();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.velnenor.generativeartwork.layers.ColorChangeListener
     * #onColorChanged(int)
     */
    @Override
    public void onColorChanged(int index) {
        // Indices past the loaded sets are ignored.
        if (index < colorSets.length) {
            setLetterColors(colorSets[index]);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.velnenor.generativeartwork.layers.GenerativeLayer#setSize
     * (int, int)
     */
    @Override
    public void setSize(int width, int height) {
        // The font is rasterized at 90% of the view, e.g. 1080 gives 972.
        fontRenderer.setSize((int)(SCALE_FACTOR * width),
                (int)(SCALE_FACTOR * height));
        // Kept for the next attach, which loads the stock at this size. A resize while attached
        // does not reload the stock.
        viewSize[0] = width;
        viewSize[1] = height;
        letter.resize();
    }

    /**
     * Loads the letter stock and attaches the letter to the artwork
     *
     * @param artWork the artwork providing the resources
     */
    synchronized void attach(GenerativeArtWork artWork) {
        // Loading happens only on the first attach after creation or release.
        if (!attached) {
            letterStock.load(artWork.getContext(),
                    (int) viewSize[0], (int) viewSize[1]);
            letter.attach(artWork, letterStock);
            this.artWork = artWork;
        }
        attached = true;
    }

    /**
     * Changes the letters to be drawn
     *
     * @param symbols the two symbols in {@link OutputSymbols#characters}
     */
    public void setSymbols(OutputSymbols symbols) {
        setCharacters(symbols.characters[0], symbols.characters[1]);
    }

    /**
     * Add a listener that will be notified on each color set change
     *
     * @param listener the listener to add to the rule changed events
     */
    public void addColorChangeListener(ColorChangeListener listener) {
        listeners.add(listener);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.velnenor.generativeartwork.layers.GenerativeLayer#draw(Object)
     */
    @Override
    public void draw(Object outputMatrix) {
        if (fontMode) {
            // The font is rasterized again every frame in font mode; stock mode skips this.
            letter.setFontTexture(fontRenderer.render(letterHalfWidth));
        }
        letter.draw(outputMatrix);
    }

    /**
     * Update the coloring of the character.
     *
     * @param colors RGBA colors to use for each letter point
     */
    public void setLetterColors(float[][] colors) {
        letter.setColors(colors);
    }

    /**
     * Set the color points to be used with the letters after drawing
     *
     * @param colorPoints the list of sets of RGBA points ranging from 0 to 1
     */
    public void setColorPoints(float[][][] colorPoints) {
        colorSets = new float[colorPoints.length][2][4];
        // A shallow copy: colorSets shares the per-set arrays with the caller.
        System.arraycopy(colorPoints, 0, colorSets, 0, colorSets.length);
        // Set 0 is applied at once, replacing the colours chosen by the last setCharacters until
        // it is called again.
        onColorChanged(0);
    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.generativeartwork.layers.GenerativeLayer#getType()
     */
    @Override
    public LayerType getType() {
        return LayerType.ARTISTIC;
    }
}
