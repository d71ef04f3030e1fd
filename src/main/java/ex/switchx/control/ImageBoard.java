/*
 * Draws a board photo with a grid of coloured relay labels laid over it, so self-test results can
 * be shown on the board. The constructor loads and scales the photo through SwitchCore, then picks
 * the grid start point, cell size and ordered relay-name map for the main board or the mezzanine
 * board. Each update call writes new status codes into the map, removes the previous labels and
 * lays out one label per map entry, in map order. The update method called must match the board
 * chosen in the constructor, because only the map built there is filled and drawn.
 */
package ex.switchx.control;

import ex.Client;
import ex.Sfp;
import ex.platform.PlatformCore;
import ex.switchx.SwitchCore;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ImageBoard extends JPanel {

    public static final long serialVersionUID = -1L;

    protected static double VERTICAL_MARGIN_CUT = 0.2d;

    // background photo of the board
    private Image backgroundImage = null;

    /**
     * Holds the scaled photo; it sits in the default layer 0 of the layered pane, below every
     * relay label.
     */
    private JLabel photographLabel = new JLabel();

    /**
     * The layered pane has no layout manager, so the photo and each relay label are placed only by
     * the bounds set on them.
     */
    private JLayeredPane layers = new JLayeredPane();
    /**
     * Indexed directly by a relay's stored status code, so codes must lie in 0..5. Code 0, the
     * value each relay starts with, is gray, and 5 is the code the update methods store for a pass
     * with a high resistance path.
     */
    private Color layerColors[] = { Color.gray, Color.green, Color.red, Color.red, Color.gray, Color.yellow };

    protected JPanel scrollPane = null;

    /**
     * movingOrigin is the top-left of the next label to draw and is changed as labels are placed;
     * startOrigin is the top-left of the grid, used to return to column one. xOffset and yOffset
     * give the label width and height and also the column and row step.
     */
    Point startOrigin = null;
    Point movingOrigin = null;

    int xOffset = 0;
    int yOffset = 0;

    int hMargin = -1;
    int vMargin = -1;

    /**
     * A LinkedHashMap keeps insertion order, and that order is the order in which labels are
     * drawn. Putting a new value under a key that is already there keeps its place, so status
     * updates never change the layout.
     */
    LinkedHashMap<String, Integer> hashMaps = new LinkedHashMap<>();

    public ImageBoard(Sfp sfpCalls, String boardName) {
        double scale = 1.0d;
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        setName(boardName + " Display");

        // Matches the size the photo is scaled to and the bounds of its label, so the whole photo
        // stays visible.
        layers.setPreferredSize(new Dimension(1024, 526)); // size of image

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(10, 10, 10, 10);

        try {
            Client client = sfpCalls.getConnectedClient();
            int slot = sfpCalls.getSlot();
            int chassis = sfpCalls.getChassis();
            // If reading the image fails, a warning is shown and backgroundImage stays null; the
            // scaling step below still runs.
            backgroundImage = SwitchCore.getImage(client, slot, boardName, scale, chassis, "");

        } catch (IOException ioe) {
            sfpCalls.statusWarning("Failed to read the board image: " + PlatformCore.getMessage(ioe));
        }

        photographLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        c.gridx = 1;
        c.weightx = 0;
        c.insets = new Insets(10, 10, 10, 10);

        ImageIcon icon = new ImageIcon(getScaledImage(backgroundImage, 1024, 526));
        photographLabel.setIcon(icon);
        photographLabel.setBounds(0, 0, 1024, 526);

        // The photo is added with no layer constraint, so it lands in layer 0. Each refresh clears
        // only layer 1.
        layers.add(photographLabel, 0);

        // Only these two names set the grid origin, so either update call needs one of them here;
        // otherwise movingOrigin stays null when the first label is built.
        if (boardName == SwitchCore.SELFTEST_MAINBOARD) {
            movingOrigin = new Point(300, 90); // X=300, y=90 for Main Board
            startOrigin = new Point(300, 90);
            xOffset = 34;
            yOffset = 48;
            CreateMainBoardHashMap();
        } else if (boardName == SwitchCore.SELFTEST_MEZZANINEBOARD) { // for
            // Mezzanine
            // Board
            // X=316,
            // Y=90
            movingOrigin = new Point(316, 90);
            startOrigin = new Point(316, 90);
            xOffset = 34;
            yOffset = 47;
            CreateDaughterBoardHashMap();
        }

        c.gridx = 10;

        add(layers, c);

    }

    /**
     * Places the label at the current movingOrigin with size xOffset by yOffset. Callers move
     * movingOrigin after each label.
     */
    private JLabel createColoredLabel(String text, Color color) {
        JLabel label = new JLabel(text);
        label.setVerticalAlignment(SwingConstants.CENTER);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setOpaque(true);
        label.setBackground(color);
        label.setForeground(Color.black);
        label.setBorder(BorderFactory.createLineBorder(Color.black));
        label.setBounds(movingOrigin.x, movingOrigin.y, xOffset, yOffset);
        return label;
    }

    /**
     * Lists the main-board relays in drawing order, row by row as laid out on the board, each
     * starting at status 0. Example: the first row is K10A down to K1A and then K81A, 11 cells.
     */
    private void CreateMainBoardHashMap() {
        String[] relayNamesMainBoard = { "K10A", "K9A", "K8A", "K7A", "K6A", "K5A", "K4A", "K3A", "K2A", "K1A", "K81A",
                "K20A", "K19A", "K18A", "K17A", "K16A", "K15A", "K14A", "K13A", "K12A", "K11A", "K82A", "K30A", "K29A",
                "K28A", "K27A", "K26A", "K25A", "K24A", "K23A", "K22A", "K21A", "K83A", "K40A", "K39A", "K38A", "K37A",
                "K36A", "K35A", "K34A", "K33A", "K32A", "K31A", "K84A", "K50A", "K49A", "K48A", "K47A", "K46A", "K45A",
                "K44A", "K43A", "K42A", "K41A", "K85A", "K60A", "K59A", "K58A", "K57A", "K56A", "K55A", "K54A", "K53A",
                "K52A", "K51A", "K86A", "K70A", "K69A", "K68A", "K67A", "K66A", "K65A", "K64A", "K63A", "K62A", "K61A",
                "K87A", "K90A", "K80A", "K79A", "K78A", "K77A", "K76A", "K75A", "K74A", "K73A", "K72A", "K71A", "K88A",
                "K89A" };

        // Main Board

        hashMaps.clear();
        for (int i = 0; i < relayNamesMainBoard.length; i++) {
            hashMaps.put(relayNamesMainBoard[i], 0);
        }
    }

    /**
     * Lists the mezzanine relays in drawing order. The last eight entries, K91 to K98, are drawn
     * as a separate column of bus relays.
     */
    private void CreateDaughterBoardHashMap() {
        String[] relayNamesDaughterBoard = { "K10B", "K9B", "K8B", "K7B", "K6B", "K5B", "K4B", "K3B", "K2B", "K1B",
                "K81B", "K99", "K20B", "K19B", "K18B", "K17B", "K16B", "K15B", "K14B", "K13B", "K12B", "K11B", "K82B",
                "K100", "K30B", "K29B", "K28B", "K27B", "K26B", "K25B", "K24B", "K23B", "K22B", "K21B", "K83B", "K101",
                "K40B", "K39B", "K38B", "K37B", "K36B", "K35B", "K34B", "K33B", "K32B", "K31B", "K84B", "K102", "K50B",
                "K49B", "K48B", "K47B", "K46B", "K45B", "K44B", "K43B", "K42B", "K41B", "K85B", "K90B", "K60B", "K59B",
                "K58B", "K57B", "K56B", "K55B", "K54B", "K53B", "K52B", "K51B", "K86B", "K89B", "K70B", "K69B", "K68B",
                "K67B", "K66B", "K65B", "K64B", "K63B", "K62B", "K61B", "K87B", "K88B", "K80B", "K79B", "K78B", "K77B",
                "K76B", "K75B", "K74B", "K73B", "K72B", "K71B", "K91", "K92", "K93", "K94", "K95", "K96", "K97", "K98" };
        hashMaps.clear();
        for (int i = 0; i < relayNamesDaughterBoard.length; i++) {
            hashMaps.put(relayNamesDaughterBoard[i], 0);
        }
    }

    /**
     * Each relayNames[i] needs matching relayStatus[i] and relayAgeStatus[i] for every i below
     * relayStatus.length. Names not in the map are ignored, and relays with no new sample keep
     * their last code.
     */
    public void updateMainBoardRelayDisplay(String[] relayNames, int[] relayStatus, int[] relayAgeStatus,
            boolean funcTestStatus) {

        int sampleCount = relayStatus.length;
        int inc = 0;
        int colCount = 0;
        int rowCount = 0;
        int offset = 12;

        // UpdateHasHMapVales
        for (int i = 0; i < sampleCount; i++) {
            if (hashMaps.containsKey(relayNames[i])) {
                if (relayStatus[i] == SwitchCore.SELFTEST_RELAY_PASS
                        && relayAgeStatus[i] == SwitchCore.SELFTEST_RELAY_RES_PATH_HIGH) {
                    hashMaps.put(relayNames[i], 5);
                } else {
                    hashMaps.put(relayNames[i], relayStatus[i]);
                }
            }
        }

        Set<Map.Entry<String, Integer>> relaySets = hashMaps.entrySet();
        Iterator<Map.Entry<String, Integer>> iter = relaySets.iterator();
        int highestLayer = layers.highestLayer();

        // After the first draw, layer 1 holds the previous labels. They are removed, and the
        // origins are reset because the last layout moved movingOrigin.
        if (highestLayer > 0) {
            Component[] objs = layers.getComponentsInLayer(1);
            for (int j = 0; j < objs.length; j++) {
                layers.remove(objs[j]);
            }

            layers.validate();
            layers.updateUI();
            movingOrigin = new Point(300, 90); // X=300, y=90 for Main Board
            startOrigin = new Point(300, 90);
            xOffset = 34;
            yOffset = 48;
        }

        // Trace with a row length of 12: colCount hits 12 on the 12th relay, which wraps to column
        // one of row 1, x=300 and y=90+48=138. That gives rows of 11 cells.
        while (iter.hasNext()) {

            Map.Entry RelayItem = iter.next();
            colCount += 1;
            if (colCount % offset == 0) {
                colCount = 1;
                inc += 1;
                rowCount += 1;
                movingOrigin.x = startOrigin.x;
                movingOrigin.y = startOrigin.y + (yOffset * inc);
            }
            // after 6 rows have been created, the row length changes from 12 to 13
            if (rowCount == 6) {
                rowCount += 1;
                colCount = 1;
                offset = 13;
            }

            // replace removes every "A", so "K10A" is shown as "K10".
            JLabel label = createColoredLabel(RelayItem.getKey().toString().replace("A", ""),
                    layerColors[Integer.parseInt(RelayItem.getValue().toString())]);
            layers.add(label, 1);
            // add() places the label in the default layer; setLayer moves it to layer 1 at
            // position 0, above the photo, where the next refresh finds and removes it.
            layers.setLayer(label, 1, 0);

            movingOrigin.x += xOffset;

        }

        this.updateUI();
    }

    /**
     * Has the same input rules as the main-board update. Its grid starts at (316, 90) with 34×47
     * cells.
     */
    public void updateDaughterBoardRelayDisplay(String[] relayNames, int[] relayStatus, int[] relayAgeStatus,
            boolean funcTestStatus) {

        int sampleCount = relayStatus.length;
        int inc = 0;
        int colCount = 0;
        int rowCount = 0;
        int offset = 13;
        boolean busrelay = false;

        // UpdateHasHMapVales
        for (int i = 0; i < sampleCount; i++) {
            if (hashMaps.containsKey(relayNames[i])) {
                if (relayStatus[i] == SwitchCore.SELFTEST_RELAY_PASS
                        && relayAgeStatus[i] == SwitchCore.SELFTEST_RELAY_RES_PATH_HIGH) {
                    hashMaps.put(relayNames[i], 5);
                } else {
                    hashMaps.put(relayNames[i], relayStatus[i]);
                }
            }
        }

        Set<Map.Entry<String, Integer>> relaySets = hashMaps.entrySet();
        Iterator<Map.Entry<String, Integer>> iter = relaySets.iterator();
        int highestLayer = layers.highestLayer();

        if (highestLayer > 0) {
            Component[] objs = layers.getComponentsInLayer(1);
            for (int j = 0; j < objs.length; j++) {
                layers.remove(objs[j]);
            }

            layers.validate();
            layers.updateUI();

            // Also restores xOffset and yOffset, which the bus-relay column changed to 50 and 33
            // on the last draw.
            movingOrigin = new Point(316, 90);
            startOrigin = new Point(316, 90);
            xOffset = 34;
            yOffset = 47;

        }

        while (iter.hasNext()) {

            Map.Entry RelayItem = iter.next();
            colCount += 1;
            // if condition used to allocate every BUS Relays in last row with
            // different height and width
            if (colCount % offset == 0 && !busrelay) {
                colCount = 1;
                inc += 1;
                rowCount += 1;
                movingOrigin.x = startOrigin.x;
                movingOrigin.y = startOrigin.y + (yOffset * inc);
            }
            // after 7 rows have been created, the row length changes from 13 to 12
            if (rowCount == 7) {
                rowCount += 1;
                colCount = 1;
                offset = 12;
            }

            // if condition used to allocate every BUS Relays in last row with
            // different height and width
            if (rowCount == 8 && colCount == 11) {
                busrelay = true;
                movingOrigin.x = startOrigin.x - yOffset - 5;
                movingOrigin.y = startOrigin.y + 3;
                xOffset = 50;
                yOffset = 33;
            }

            JLabel label = createColoredLabel(RelayItem.getKey().toString().replace("B", ""),
                    layerColors[Integer.parseInt(RelayItem.getValue().toString())]);

            layers.add(label, 1);

            layers.setLayer(label, 1, 0);
            // Bus relays go down the column: each step is 33 pixels of height plus a 15-pixel gap,
            // so K91..K98 sit at y=93, 141, ... up to 429.
            if (!busrelay) {
                movingOrigin.x += xOffset;
            } else {
                movingOrigin.y += yOffset; // extra space in between
                // these bus relays
                movingOrigin.y += 15;
            }

        }

        this.updateUI();
    }

    /**
     * The path is resolved with Class.getResource, relative to this class's package unless it
     * starts with "/". A missing resource prints a message to stderr and returns null.
     */
    protected ImageIcon createImageIcon(String path, String description) {
        URL imgURL = getClass().getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL, description);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }

    // for image scaling
    private Image getScaledImage(Image srcImg, int w, int h) {
        // TYPE_INT_RGB has no alpha channel, so any transparency in the source is lost. Bilinear
        // interpolation smooths the resize to w×h.
        BufferedImage resizedImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = resizedImg.createGraphics();

        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(srcImg, 0, 0, w, h, null);
        g2.dispose();

        return resizedImg;
    }

}
