package ex.switchx.control;

import ex.Client;
import ex.Sfp;
import ex.swing.ShapeIcon;
import ex.switchx.SwitchCore;
import ex.switchx.configuration.Display;
import ex.switchx.configuration.Pio;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.border.Border;

/**
 * This class creates Programmable IO components from display images
 * instead of LWC controls.  Several images are used to create this
 * component,
 *
 * <ul>
 *   <li>cornerImage - used to create the four corners of the
 *       frame around the component
 *   <li>edgeImage - used to create the four edges of the
 *       frame around the component
 *   <li>centerImage - used to fill the area inside the frame
 *   <li>buttonImage - used as the base image for buttons
 * </ul>
 *
 * The images are looked up in the display's image map under the keys
 * "corner", "edge", "center" and "button".  If the display defines a
 * "button" region, its size is used for the button overlay.
 */
public class ImagePio extends DefaultPio {
    public static final long serialVersionUID = -1L;

    // fraction of the corner height used as the vertical margin
    protected static double VERTICAL_MARGIN_CUT = 0.2;

    // Frame images
    ///
    private Image cornerImage = null;
    private Image edgeImage = null;
    private Image centerImage = null;
    private Image backgroundImage = null;

    // Button image
    ///
    private Image buttonImage = null;

    // Overlay painted over the whole component, shaded when disabled
    ///
    private Icon disabledIcon = null;

    // minimum size
    private Dimension minimum = null;

    // Frame margins
    int hMargin = -1;
    int vMargin = -1;

    // list of known Pio images
    //
    private enum ImageTypes {
        CORNER, EDGE, CENTER, BUTTON;
        @Override
        public String toString() {
            // These strings are the keys looked up in the display's images and regions maps.
            if (this.equals(CORNER)) return "corner";
            else if (this.equals(EDGE)) return "edge";
            else if (this.equals(CENTER)) return "center";
            else if (this.equals(BUTTON)) return "button";
            else return "unknown";
        }
    };

    /**
     * Default constructor for this class
     */
    public ImagePio() {
        super();
    }

    /**
     * Creates the pio from the images of the given display.
     *
     * @param sfpCalls
     * @param controlPanel
     * @param pio
     * @param scale
     * @param disp (display with imagery set)
     * @throws IOException
     */
    public ImagePio(Sfp sfpCalls, ControlPanel controlPanel, Pio pio, Constants.Scale scale, Display disp) throws IOException {
        super();

        // set in parent class
        this.sfpCalls = sfpCalls;
        this.controlPanel = controlPanel;

        // The order is required. initImages needs sfpCalls, set above, and initialize needs the
        // margins and buttonImage set by initImages. Until then, hMargin and vMargin are -1.
        initPio(pio);
        initImages(disp, scale.doubleValue());
        initialize(pio, disp, scale.doubleValue());
    }

    // LWC table/list/expand button mode
    ///
    protected void initializeNoControl(Pio pio, Display disp, double scale) {
        // we'll handle text/button component placement, padded inside the frame
        setBorder(BorderFactory.createEmptyBorder(vMargin, hMargin, vMargin, hMargin));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);

        add(Box.createVerticalGlue());

        // region of the display mapped to this pio
        Display.Region region = disp.regions.get(pio.map);

        // add button and labels
        if (region != null) {
            getExpandButton().setFocusPainted(false);
            getExpandButton().setBorderPainted(false);
            getExpandButton().setContentAreaFilled(false);
            getExpandButton().setName("TransparentButton");

            // set up the expand button
            getExpandButton().setText(pio.name);
            getExpandButton().setFont(setFontStyle(getExpandButton().getFont(), Font.BOLD));
            getExpandButton().setFont(scaleFont(getExpandButton().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
            // initially disabled
            getExpandButton().setEnabled(false);

            add(getExpandButton());
            // add output
            add(getOutputButtonPanel());
            getOutputField().getComponent().setOpaque(false);
            getOutputLabel().setFont(scaleFont(getOutputLabel().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
            getOutputField().getComponent().setFont(scaleFont(getOutputField().getComponent().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
            getOutputSuffix().setFont(scaleFont(getOutputSuffix().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
            // The input button panel is still filled below but is not added in this branch.
            add(getNoControlOutputPanel());
            // now add mask
            if (pio.type == Pio.Type.hard) {
                getMaskField().setOpaque(false);
                getMaskLabel().setFont(scaleFont(getMaskLabel().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
                getMaskField().setFont(scaleFont(getMaskField().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
                getMaskSuffix().setFont(scaleFont(getMaskSuffix().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
                add(getMaskPanel());
            }
            // don't add any of the Input button or controls
        } else { // otherwise use labels and button panels
            add(getOutputLabel());
            add(getOutputButtonPanel());
            // add mask as well
            if (pio.type == Pio.Type.hard) {
                add(getMaskLabel());
                add(getMaskButtonPanel());
            }
            // add input
            add(getInputLabel());
            add(getInputButtonPanel());
        }

        add(Box.createVerticalGlue());

        // init output button panels
        //
        getOutputButtonPanel().setLayout(new GridBagLayout());
        // init mask button panels
        //
        if (pio.type == Pio.Type.hard) {
            getMaskButtonPanel().setLayout(new GridBagLayout());
        }
        // init input button panels
        //
        getInputButtonPanel().setLayout(new GridBagLayout());

        //
        // create bit buttons
        //
        GridBagConstraints c = new GridBagConstraints();

        // halve the column count while the bits still fit in the preferred rows
        int columns = BUTTON_GROUPING * 3;
        int sz = pio.bits.size();

        // Halves the column count while the bits would still fit in BUTTON_PREFERRED_ROWS rows at
        // half the width. The check uses integer division, so 7 bits over 4 columns count as 1
        // row. The loop stops as soon as columns is no longer above BUTTON_GROUPING, so halving
        // can end below BUTTON_GROUPING when the start value is not a power-of-two multiple of it.
        for (; (columns > BUTTON_GROUPING) && ((sz / (columns / 2)) <= BUTTON_PREFERRED_ROWS); ) {
            columns /= 2;
        }

        Insets normalInsets = new Insets(0, 0, 0, 0);
        Insets gapInsets = new Insets(0, 5, 0, 0);

        region = disp.regions.get(ImageTypes.BUTTON.toString());
        // A "button" region, scaled, sizes the overlay shape. Otherwise the shape matches the
        // button image's own size, so buttonImage must be loaded by now.
        double w = (region != null) ? (region.width * scale) : buttonImage.getWidth(null);
        double h = (region != null) ? (region.height * scale) : buttonImage.getHeight(null);

        RectangularShape shape = new Ellipse2D.Double();

        Color activeColor = new Color(Constants.ACTIVE_COLOR);
        // Same hue as the active color at alpha 120 of 255, making the rollover a translucent
        // version of the selected look.
        Color rollovered = new Color(activeColor.getRed(), activeColor.getGreen(), activeColor.getBlue(), 120);
        // The three icons are composed once and shared by every bit button in all panels.
        Icon icon = new ImageIcon(iconOverImage(buttonImage, new ShapeIcon(shape, w, h)));
        Icon rollover = new ImageIcon(iconOverImage(buttonImage, new ShapeIcon(shape, w, h, rollovered)));
        Icon override = new ImageIcon(iconOverImage(buttonImage, new ShapeIcon(shape, w, h, activeColor)));
        Border border = BorderFactory.createEmptyBorder();

        // bits are placed from the last one, right aligned in the grid
        int index = columns - (pio.bits.size() % columns);
        // Walks a copy of the list from the end, so the last bit is placed first, at the top.
        ListIterator<Integer> li = new ArrayList<Integer> (pio.bits).listIterator(pio.bits.size());

        for (; li.hasPrevious(); ) {
            int bit = li.previous();
            if (bit >= 0) {
                c.gridx = index % columns;
                c.gridy = index / columns;
                // Adds a 5-pixel left gap before every BUTTON_GROUPING-th column except column 0,
                // splitting each row into visual groups.
                if ((c.gridx > 0) && ((c.gridx % BUTTON_GROUPING) == 0)) {
                    c.insets = gapInsets;
                } else {
                    c.insets = normalInsets;
                }
                // output button
                AbstractButton button = newOutputButton(bit);
                button.setContentAreaFilled(false);
                button.setIcon(icon);
                button.setDisabledIcon(icon);
                button.setRolloverIcon(rollover);
                button.setSelectedIcon(override);
                button.setDisabledSelectedIcon(override);
                button.setBorder(border);
                // GridBagLayout copies the constraints on add, so reusing c for every button and
                // panel is safe.
                getOutputButtonPanel().add(button, c);

                // add mask button if needed
                if (pio.type == Pio.Type.hard) {
                    button = newMaskButton(bit);
                    button.setContentAreaFilled(false);
                    button.setIcon(icon);
                    button.setDisabledIcon(icon);
                    button.setRolloverIcon(rollover);
                    button.setSelectedIcon(override);
                    button.setDisabledSelectedIcon(override);
                    button.setBorder(border);
                    getMaskButtonPanel().add(button, c);
                }

                // input button
                button = newInputButton(bit);

                button.setContentAreaFilled(false);
                button.setIcon(icon);
                button.setDisabledIcon(icon);
                button.setSelectedIcon(override);
                button.setDisabledSelectedIcon(override);
                button.setRolloverIcon(rollover);
                // Only input buttons get a rollover-selected icon, so a selected input bit shows
                // the rollover look under the mouse.
                button.setRolloverSelectedIcon(rollover);
                button.setBorder(border);
                getInputButtonPanel().add(button, c);
                index++;
            } // end see bit exist
        } // end for
    } //

    // input/output/mask panels with bit buttons
    //
    protected void initialize(Pio pio, Display disp, double scale) {
        // we'll handle text/button component placement, padded inside the frame
        setBorder(BorderFactory.createEmptyBorder(vMargin, hMargin, vMargin, hMargin));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);

        add(Box.createVerticalGlue());

        // region of the display mapped to this pio
        Display.Region region = disp.regions.get(pio.map);

        // add button and labels
        if (region != null) {
            getExpandButton().setFocusPainted(false);
            getExpandButton().setBorderPainted(false);
            getExpandButton().setContentAreaFilled(false);
            getExpandButton().setName("TransparentButton");

            // set up the expand button
            getExpandButton().setText(pio.name);
            getExpandButton().setFont(setFontStyle(getExpandButton().getFont(), Font.BOLD));
            getExpandButton().setFont(scaleFont(getExpandButton().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));

            add(getExpandButton());
            // add output
            getOutputField().getComponent().setOpaque(false);
            getOutputLabel().setFont(scaleFont(getOutputLabel().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
            getOutputField().getComponent().setFont(scaleFont(getOutputField().getComponent().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
            getOutputSuffix().setFont(scaleFont(getOutputSuffix().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
            add(getOutputPanel());
            // now add mask
            if (pio.type == Pio.Type.hard) {
                getMaskField().setOpaque(false);
                getMaskLabel().setFont(scaleFont(getMaskLabel().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
                getMaskField().setFont(scaleFont(getMaskField().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
                getMaskSuffix().setFont(scaleFont(getMaskSuffix().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
                add(getMaskPanel());
            }
            // add input
            getInputField().setOpaque(false);
            getInputLabel().setFont(scaleFont(getInputLabel().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
            getInputField().setFont(scaleFont(getInputField().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
            getInputSuffix().setFont(scaleFont(getInputSuffix().getFont(), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
            add(getInputPanel());
        } else { // otherwise use labels and button panels
            add(getOutputLabel());
            add(getOutputButtonPanel());
            // add mask as well
            if (pio.type == Pio.Type.hard) {
                add(getMaskLabel());
                add(getMaskButtonPanel());
            }
            // add input
            add(getInputLabel());
            add(getInputButtonPanel());
        }

        add(Box.createVerticalGlue());

        // init output button panels
        //
        getOutputButtonPanel().setLayout(new GridBagLayout());
        // init mask button panels
        //
        if (pio.type == Pio.Type.hard) {
            getMaskButtonPanel().setLayout(new GridBagLayout());
        }
        // init input button panels
        //
        getInputButtonPanel().setLayout(new GridBagLayout());

        //
        // create bit buttons
        //
        GridBagConstraints c = new GridBagConstraints();

        // halve the column count while the bits still fit in the preferred rows
        int columns = BUTTON_MAX_COLUMNS;
        int sz = pio.bits.size();

        // Same halving rule as in initializeNoControl, but starting from BUTTON_MAX_COLUMNS.
        for (; (columns > BUTTON_GROUPING) && ((sz / (columns / 2)) <= BUTTON_PREFERRED_ROWS); ) {
            columns /= 2;
        }

        Insets normalInsets = new Insets(0, 0, 0, 0);
        Insets gapInsets = new Insets(0, 5, 0, 0);

        region = disp.regions.get(ImageTypes.BUTTON.toString());
        double w = (region != null) ? (region.width * scale) : buttonImage.getWidth(null);
        double h = (region != null) ? (region.height * scale) : buttonImage.getHeight(null);

        RectangularShape shape = new Ellipse2D.Double();

        Color activeColor = new Color(Constants.ACTIVE_COLOR);
        Color rollovered = new Color(activeColor.getRed(), activeColor.getGreen(), activeColor.getBlue(), 120);
        Icon icon = new ImageIcon(iconOverImage(buttonImage, new ShapeIcon(shape, w, h)));
        Icon rollover = new ImageIcon(iconOverImage(buttonImage, new ShapeIcon(shape, w, h, rollovered)));
        Icon override = new ImageIcon(iconOverImage(buttonImage, new ShapeIcon(shape, w, h, activeColor)));
        Border border = BorderFactory.createEmptyBorder();

        // bits are placed from the last one, right aligned in the grid
        int index = columns - (pio.bits.size() % columns);
        ListIterator<Integer> li = new ArrayList<Integer> (pio.bits).listIterator(pio.bits.size());

        for (; li.hasPrevious(); ) {
            int bit = li.previous();
            if (bit >= 0) {
                c.gridx = index % columns;
                c.gridy = index / columns;
                if ((c.gridx > 0) && ((c.gridx % BUTTON_GROUPING) == 0)) {
                    c.insets = gapInsets;
                } else {
                    c.insets = normalInsets;
                }
                // output button
                AbstractButton button = newOutputButton(bit);
                button.setContentAreaFilled(false);
                button.setIcon(icon);
                button.setDisabledIcon(icon);
                button.setRolloverIcon(rollover);
                button.setSelectedIcon(override);
                button.setDisabledSelectedIcon(override);
                button.setBorder(border);
                getOutputButtonPanel().add(button, c);

                // add mask button if needed
                if (pio.type == Pio.Type.hard) {
                    button = newMaskButton(bit);
                    button.setContentAreaFilled(false);
                    button.setIcon(icon);
                    button.setDisabledIcon(icon);
                    button.setRolloverIcon(rollover);
                    button.setSelectedIcon(override);
                    button.setDisabledSelectedIcon(override);
                    button.setBorder(border);
                    getMaskButtonPanel().add(button, c);
                }

                // here is where we add the 'writable' button
                button = newInputButton(bit);

                button.setContentAreaFilled(false);
                button.setIcon(icon);
                button.setDisabledIcon(icon);
                button.setSelectedIcon(override);
                button.setDisabledSelectedIcon(override);
                button.setRolloverIcon(rollover);
                button.setRolloverSelectedIcon(rollover);
                button.setBorder(border);
                // add to input panel
                getInputButtonPanel().add(button, c);
                index++;
            } // end see bit exist
        } // end for
    } // initialize

    protected void initImages(Display disp, double scale) throws IOException {
        // load all images
        ///
        Client client = sfpCalls.getConnectedClient();
        int slot = sfpCalls.getSlot();
        int chassis = sfpCalls.getChassis();

        String id = disp.images.get(ImageTypes.CORNER.toString());
        cornerImage = SwitchCore.getImage(client, slot, id, scale, chassis, "pio-corner");

        id = disp.images.get(ImageTypes.EDGE.toString());
        edgeImage = SwitchCore.getImage(client, slot, id, scale, chassis, "pio-edge");

        id = disp.images.get(ImageTypes.CENTER.toString());
        centerImage = SwitchCore.getImage(client, slot, id, scale, chassis, "pio-center");

        id = disp.images.get(ImageTypes.BUTTON.toString());
        buttonImage = SwitchCore.getImage(client, slot, id, scale, chassis, "pio-button");

        // calculate other details we'll need
        int w1 = cornerImage.getWidth(null);
        int h1 = cornerImage.getHeight(null);

        // minimum size is two corners plus one edge length in each direction
        int w2 = edgeImage.getWidth(null);
        int w = (2 * w1) + w2;
        int h = (2 * h1) + w2;

        minimum = new Dimension(w, h);

        // margins follow the corner image dimensions,
        // with the vertical one reduced by VERTICAL_MARGIN_CUT
        hMargin = w1;
        // For example, a corner height of 12 gives round(0.2 * 12) = 2, while hMargin takes the
        // full corner width.
        vMargin = (int) Math.round(VERTICAL_MARGIN_CUT * h1);
    }

    protected Font setFontStyle(Font f, int style) {
        // ORs the style in, so an existing italic is kept when bold is added.
        return f.deriveFont(f.getStyle() | style);
    }

    protected Font scaleFont(Font f, double size, double min, double scale, double expo) {
        if (size <= 0) {
            size = f.getSize();
        }
        // The font grows with scale raised to expo. It is then clamped to min and rounded. For
        // example, size 12, scale 2 and expo 0.5 give 16.97, which rounds to 17. A size of zero or
        // less falls back to the font's own size.
        size = Math.pow(scale, expo) * size;
        // don't go below the minimum size
        size = Math.max(size, min);
        size = Math.round(size);
        return f.deriveFont((float) size);
    }


    private Image iconOverImage (Image image, Icon icon) {
        // ARGB keeps the button image's transparency in the composed icon.
        BufferedImage bufferdImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics g2d = bufferdImage.createGraphics();
        g2d.drawImage(image, 0, 0, null);
        // center icon on image
        int x = (image.getWidth(null) - icon.getIconWidth()) / 2;
        int y = (image.getHeight(null) - icon.getIconHeight()) / 2;
        icon.paintIcon(null, g2d, x, y);
        g2d.dispose();
        return bufferdImage;
    }

    private Icon getDisabledIcon() {
        int w = getWidth();
        int h = getHeight();
        // Cached per size like the background. setEnabled clears it, so an enable change at the
        // same size still rebuilds the color.
        if (null == disabledIcon || disabledIcon.getIconWidth() != w || disabledIcon.getIconHeight() != h) {
            // When enabled, the overlay is built without a color argument. When disabled, it is
            // the component background at DISABLED_ALPHA, which shades everything beneath.
            if (isEnabled()) {
                disabledIcon = new ShapeIcon(new Rectangle2D.Float(),
                    w, h);
            } else {
                Color color = getBackground();
                disabledIcon = new ShapeIcon(new Rectangle2D.Float(),
                    w, h, new Color(color.getRed(), color.getGreen(), color.getBlue(), Constants.DISABLED_ALPHA));
            }
        }
        return disabledIcon;
    }


    private Image getBackgroundImage() {
        int w = getWidth();
        int h = getHeight();

        // Rebuild background when size changed
        ///
        if (null == backgroundImage || backgroundImage.getWidth(null) != w || backgroundImage.getHeight(null) != h) {

        backgroundImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2d = ((BufferedImage) backgroundImage).createGraphics();
        AffineTransform at = new AffineTransform();

        int w1 = cornerImage.getWidth(null);
        int h1 = cornerImage.getHeight(null);

        // paint corners and outer frame
        ///
        at.setToTranslation(0, 0);
        g2d.drawImage(cornerImage, at, null);

        // Each corner is mirrored by translating to the far edge and then scaling by -1, so the
        // image's top-left pixel is always the outer corner.
        at.setToTranslation(w, 0);
        at.scale(-1, 1);
        g2d.drawImage(cornerImage, at, null);

        at.setToTranslation(0, h);
        at.scale(1, -1);
        g2d.drawImage(cornerImage, at, null);

        at.setToTranslation(w, h);
        at.scale(-1, -1);
        g2d.drawImage(cornerImage, at, null);

        // paint edges
        ///
        double sx = (double) (w - (2 * w1)) / edgeImage.getWidth(null);
        // Divides by the edge width, not its height, because the side edges are drawn rotated a
        // quarter turn, so the image width runs along the vertical side.
        double sy = (double) (h - (2 * h1)) / edgeImage.getWidth(null);

        at.setToTranslation(w1, 0);
        at.scale(sx, 1);
        g2d.drawImage(edgeImage, at, null);

        at.setToTranslation(w1, h);
        at.scale(sx, -1);
        g2d.drawImage(edgeImage, at, null);

        // The rotation turns the edge's length downward, and scale(-1, sy) flips it so the edge
        // image's first row lies on the outer left side. On the right side, scale(1, sy) does the
        // same, growing leftward from w. For the top and bottom edges, a y scale of 1 or -1 also
        // keeps row 0 on the outside.
        at.setToTranslation(0, h1);
        at.scale(-1, sy);
        at.rotate(0.5 * Math.PI);
        g2d.drawImage(edgeImage, at, null);

        at.setToTranslation(w, h1);
        at.scale(1, sy);
        at.rotate(0.5 * Math.PI);
        g2d.drawImage(edgeImage, at, null);

        // paint center image
        ///
        sx = (double) (w - (2 * w1)) / centerImage.getWidth(null);
        sy = (double) (h - (2 * h1)) / centerImage.getHeight(null);

        at.setToTranslation(w1, h1);
        at.scale(sx, sy);
        g2d.drawImage(centerImage, at, null);

        // cleanup
        ///
        g2d.dispose();

        }

        return backgroundImage;
    }


    /**
     * Override setEnabled so display changes when disabled.
     * @see javax.swing.JComponent#setEnabled(boolean)
     */
    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        // reset Icon to enforce resetting color
        disabledIcon = null;
        repaint();
    }

    /**
     * Override preferred size
     * @see javax.swing.JComponent#getPreferredSize()
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // Never reports less than two corners plus one edge, so the frame images always fit.
        d.height = Math.max(d.height, minimum.height);
        d.width = Math.max(d.width, minimum.width);
        return d;
    }

    /**
     * The baseline is the bottom of the component.
     *
     * @see javax.swing.JComponent#getBaseline(int, int)
     */
    @Override
    public int getBaseline(int width, int height) {
        // Reports the bottom edge as the baseline for any size.
        return height;
    }

    /**
     * Paints the frame image, then the children, then the
     * enabled/disabled overlay.
     *
     * @see javax.swing.JComponent#paint(java.awt.Graphics)
     */
    @Override
    public void paint(Graphics g) {
        // The order matters: frame first, children over it, then the overlay over the children, so
        // disabled shading dims the bit buttons and text too.
        g.drawImage(getBackgroundImage(), 0, 0, null);
        super.paint(g);
        getDisabledIcon().paintIcon(this, g, 0, 0);
    }
}
