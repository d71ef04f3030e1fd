/*
 * Builds a Swing panel that shows a display image with a clickable shape button over it for each
 * relay throw, plus a bordered name label and an info button for each relay. Both constructors
 * store the call interface and control panel, run initRelays, then run initialize. initialize
 * fetches the image through SwitchCore, sizes the panel to it and places every child by absolute
 * bounds computed from region coordinates times the scale. Swing paints the child at index 0 on
 * top, so the add order sets the stacking. The disabled overlay is added first, and the background
 * image is added last, at the bottom. setEnabled later swaps the overlay's icon to gray the panel
 * out.
 */
package ex.switchx.control;

import ex.Client;
import ex.Sfp;
import ex.swing.Button;
import ex.swing.ButtonGroup;
import ex.swing.ShapeIcon;
import ex.switchx.SwitchCore;
import ex.switchx.configuration.Display;
import ex.switchx.configuration.Relay;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 *  Graphical representation of a ganged relay.
 */
public class ImageRelay extends DefaultRelay implements Controllable {
  
  /**
   * Serialization version identifier.
   */
  public static final long serialVersionUID = -1L;
  
  /**
   * Foreground color of labels.
   */
  public static Color FOREGROUND_COLOR = Color.GRAY;
  
  /**
   * Background color of labels.
   */
  public static Color BACKGROUND_COLOR = new Color(255, 255, 255, Constants.BACKGROUND_ALPHA);
  
// private instance variables:
  
  private Image image = null;
  /**
   * Lazily built overlay the size of the background image; setEnabled replaces its icon to show or
   * clear the gray-out.
   */
  private JLabel disabledLabel = null;
  /**
   * Lazily built from image on first use, so image must already be fetched when any size lookup
   * calls this getter.
   */
  private JLabel backgroundLabel = null;
  
// constructors:
  
  /**
   * Constructs a relay from several relays.
   */
  public ImageRelay(Sfp sfpCalls, ControlPanel controlPanel, Collection<Relay> relays,
                    Constants.Scale scale, Display display) throws IOException
  {
    // sfpCalls must be set before initialize, which reads the client, slot and chassis from it.
    this.sfpCalls = sfpCalls;
    this.controlPanel = controlPanel;
    // Both constructors call initRelays before initialize, in the same order.
    initRelays(relays);
    initialize(relays, display, scale.doubleValue());
  }
  
  /**
   * Constructs a relay from a single relay.
   */
  public ImageRelay(Sfp sfpCalls, ControlPanel controlPanel, Relay relay, Constants.Scale scale,
                    Display display) throws IOException
  {
    this.sfpCalls = sfpCalls;
    this.controlPanel = controlPanel;
    // Wraps the single relay in a one-element list so it takes the same path as the ganged
    // constructor.
    Collection<Relay> relays = new ArrayList<Relay>();
    relays.add(relay);
    initRelays(relays);
    initialize(relays, display, scale.doubleValue());
  }
  
  /**
   * Initializes the relay: places the buttons and label of each relay,
   * then draws the picture underneath.
   */
  private void initialize(Collection<Relay> relays, Display display, double scale)
    throws IOException
  {
    // get the connection details:
    Client client = sfpCalls.getConnectedClient();
    int slot = sfpCalls.getSlot();
    int chassis = sfpCalls.getChassis();
    // create the base image:
    Iterator<String> iterator = display.images.values().iterator();
    // Only the first value of display.images is used; which one that is depends on the map's
    // iteration order. If the map is empty, image stays null.
    if (iterator.hasNext()) {
      String location = iterator.next();
      image = SwitchCore.getImage(client, slot, location, scale, chassis, display.id);
    }
    // With no layout manager, every child added below needs explicit setBounds or it will not
    // show.
    setLayout(null);
    // This first getBackgroundLabel call creates the label from image, so the panel's preferred
    // size is exactly the scaled image size.
    setPreferredSize(
      new Dimension(
        getBackgroundLabel().getIcon().getIconWidth(),
        getBackgroundLabel().getIcon().getIconHeight()
      )
    );
    // Captured once and used by every alignment calculation below for buttons and labels.
    Dimension panelSize = getPreferredSize();
    getDisabledLabel().setBounds(
      0, // x
      0, // y
      getDisabledLabel().getIcon().getIconWidth(), // width
      getDisabledLabel().getIcon().getIconHeight() // height
    );
    // Added first at index 0, so the overlay paints above the components that are appended after
    // it.
    add(getDisabledLabel());
    // draw all buttons:
    Map<String, ShapeIcon> iconCache = new HashMap<String, ShapeIcon>();
    // These three shape prototypes are passed to every ShapeIcon built below rather than one per
    // icon.
    Rectangle2D rectangle = new Rectangle2D.Float();
    Ellipse2D ellipse = new Ellipse2D.Double();
    Line2D line = new Line2D.Float();
    for (Relay relay: relays) {
      ButtonGroup buttonGroup = null;
      // A single-bit relay with no reset throw gets a null group. Otherwise the group flag is the
      // negation of throwsAreMutuallyExclusive.
      if (relay.bits.size() > 1 || (relay.reset != null && relay.reset.index >= 0))
        { buttonGroup = new ButtonGroup(!relay.throwsAreMutuallyExclusive); }
      // if reset throw exists, add it in to the set of connections (a copy: the relay is shared, zoom rebuilds):
      Collection<Relay.Connection> connections = new ArrayList<Relay.Connection>(relay.connections);
      // The reset pseudo-throw is active high, has row -1 and has no read-back, so its button
      // never shows an indicated state from hardware.
      if (relay.reset != null && relay.reset.index >= 0) {
        connections.add(
          new Relay.Connection(
            "Reset", // text
            "Reset", // label
            Collections.singleton(
              new Relay.Throw(
                relay.reset.index, // index
                -1,                // row
                true,              // activeHigh
                relay.reset.map,   // mapName
                "",                // text
                "",                // label
                null,              // connection
                false,             // readBackAvailable
                false,             // readBackInverted
                false              // readBackFaulted
              )
            )
          )
        );
      }
      for (Iterator<Relay.Connection> c = connections.iterator(); c.hasNext(); ) {
        Relay.Connection connection = c.next();
        for (Iterator<Relay.Throw> t = connection.thros.iterator(); t.hasNext(); ) {
          Relay.Throw thro = t.next();
          Display.Region region = display.regions.get(thro.map);
          // Throws whose map has no region, or whose index is negative, get no button.
          if (region != null && thro.index >= 0) {
            int activeColor = region.activeColor;
            // A negative color means unset and falls back to the default constant, unless the
            // region suppresses that color outright.
            if (!region.noActiveColor && activeColor < 0) { activeColor = Constants.ACTIVE_COLOR; }
            int indicatedColor = region.indicatedColor;
            if (!region.noIndicatedColor && indicatedColor < 0)
              { indicatedColor = Constants.INDICATED_COLOR; }
            int faultyColor = region.faultyColor;
            if (!region.noFaultyColor && faultyColor < 0) { faultyColor = Constants.FAULTY_COLOR; }
            // Unlike the other colors, a negative inactive color has no default and is treated as
            // no color.
            boolean noInactiveColor = region.noInactiveColor || region.inactiveColor < 0;
            // The rollover color uses the active color, or the inactive color when active is
            // suppressed.
            int rolloverColor = !region.noActiveColor ? activeColor : region.inactiveColor;
            // ORing 120 into the top byte sets the alpha to 120 of 255. For example, 0x00FF0000
            // becomes 0x78FF0000.
            rolloverColor |= 120 << 24;
            boolean noRolloverColor = region.noActiveColor && noInactiveColor;
            boolean noRolloverFillColor = region.noActiveColor || region.noFillColor;
            // A negative fill stays negative after the OR. For example, -1 | 0x78000000 is still
            // -1, so the check further down leaves the rollover fill empty.
            int rolloverFillColor = region.fillColor | (120 << 24);
            // The shared key prefix holds only geometry and shape. Each state key then appends the
            // fields that affect its own colors, so states with equal colors reuse the cached
            // icon.
            StringBuilder builder = new StringBuilder();
            builder.append(region.width);       builder.append(",");
            builder.append(region.height);      builder.append(",");
            builder.append(region.size);        builder.append(",");
            builder.append(region.flip);        builder.append(",");
            builder.append(region.shape);       builder.append(",");
            String iconKeyPrefix = builder.toString();
            builder = new StringBuilder(iconKeyPrefix);
            builder.append(noRolloverColor);    builder.append(",");
            builder.append(rolloverColor);      builder.append(",");
            builder.append(noRolloverFillColor);builder.append(",");
            builder.append(rolloverFillColor);  String rolloverIconKey = builder.toString();
            builder = new StringBuilder(iconKeyPrefix);
            builder.append(noInactiveColor);    builder.append(",");
            builder.append(region.inactiveColor);    String inactiveIconKey = builder.toString();
            builder = new StringBuilder(iconKeyPrefix);
            builder.append(region.noActiveColor);    builder.append(",");
            builder.append(activeColor);        builder.append(",");
            builder.append(region.noFillColor); builder.append(",");
            builder.append(region.fillColor);   String activeIconKey = builder.toString();
            builder = new StringBuilder(iconKeyPrefix);
            builder.append(region.noIndicatedColor); builder.append(",");
            builder.append(indicatedColor);     builder.append(",");
            builder.append(region.noFillColor); builder.append(",");
            builder.append(region.fillColor);   String indicatedIconKey = builder.toString();
            builder = new StringBuilder(iconKeyPrefix);
            builder.append(region.noFaultyColor); builder.append(",");
            builder.append(faultyColor);        builder.append(",");
            builder.append(region.noFillColor); builder.append(",");
            builder.append(region.fillColor);   String faultyIconKey = builder.toString();
            // Region x and y name the centre in unscaled units, so the left edge is centre minus
            // half width. For x=100, width=40 and scale 1.5, that gives (100-20)*1.5=120, and the
            // scaled width is 60.
            int width = (int)Math.round(region.width * scale);
            int height = (int)Math.round(region.height * scale);
            int x = (int)Math.round((region.x - region.width / 2.0) * scale);
            int y = (int)Math.round((region.y - region.height / 2.0) * scale);
            // Centre alignment treats x as an offset from the panel's middle. End alignment
            // mirrors from the right edge: on a 400-wide panel, 400-60-120 gives 220.
            if (region.halign == Display.Region.Justify.center)
              { x += panelSize.width / 2; }
            else if (region.halign == Display.Region.Justify.end)
              { x = panelSize.width - width - x; }
            if (region.valign == Display.Region.Justify.center)
              { y += panelSize.height / 2; }
            else if (region.valign == Display.Region.Justify.end)
              { y = panelSize.height - height - y; }
            // Stroke size grows as scale raised to SCALE_EXPONENT times region.size, rounded to a
            // whole number.
            double resize = Math.round(Math.pow(scale, Constants.SCALE_EXPONENT) * region.size);
            // Rectangles and ellipses for the inactive state take no resize or fill; lines use
            // resize and flip. A shape matching none of the three leaves null, and null is cached.
            ShapeIcon inactiveIcon = iconCache.get(inactiveIconKey);
            if (inactiveIcon == null) {
              Color color = noInactiveColor ? null : new Color(region.inactiveColor);
              if (region.shape == Display.Region.Shape.rectangle) {
                inactiveIcon = new ShapeIcon(rectangle, width, height, color);
              } else if (region.shape == Display.Region.Shape.ellipse) {
                inactiveIcon = new ShapeIcon(ellipse, width, height, color);
              } else if (region.shape == Display.Region.Shape.line) {
                inactiveIcon = new ShapeIcon(line, width, height, resize, region.flip, color);
              }
              iconCache.put(inactiveIconKey, inactiveIcon);
            }
            ShapeIcon activeIcon = iconCache.get(activeIconKey);
            if (activeIcon == null) {
              Color color = region.noActiveColor ? null : new Color(activeColor);
              // A fill color is used only when it is non-negative and not suppressed; rectangles
              // and ellipses then draw filled.
              Color fillColor = (region.noFillColor || region.fillColor < 0) ? null : new Color(region.fillColor);
              if (region.shape == Display.Region.Shape.rectangle) {
                activeIcon = new ShapeIcon(rectangle, width, height, resize, color, fillColor);
              } else if (region.shape == Display.Region.Shape.ellipse) {
                activeIcon = new ShapeIcon(ellipse, width, height, resize, color, fillColor);
              } else if (region.shape == Display.Region.Shape.line) {
                activeIcon = new ShapeIcon(line, width, height, resize, region.flip, color);
              }
              iconCache.put(activeIconKey, activeIcon);
            }
            ShapeIcon indicatedIcon = iconCache.get(indicatedIconKey);
            if (indicatedIcon == null) {
              Color color = region.noIndicatedColor ? null : new Color(indicatedColor);
              Color fillColor = (region.noFillColor || region.fillColor < 0) ? null : new Color(region.fillColor);
              if (region.shape == Display.Region.Shape.rectangle) {
                indicatedIcon = new ShapeIcon(rectangle, width, height, resize, color, fillColor);
              } else if (region.shape == Display.Region.Shape.ellipse) {
                indicatedIcon = new ShapeIcon(ellipse, width, height, resize, color, fillColor);
              } else if (region.shape == Display.Region.Shape.line) {
                indicatedIcon = new ShapeIcon(line, width, height, resize, region.flip, color);
              }
              iconCache.put(indicatedIconKey, indicatedIcon);
            }
            ShapeIcon faultyIcon = iconCache.get(faultyIconKey);
            if (faultyIcon == null) {
              Color color = region.noFaultyColor ? null : new Color(faultyColor);
              Color fillColor = (region.noFillColor || region.fillColor < 0) ? null : new Color(region.fillColor);
              if (region.shape == Display.Region.Shape.rectangle) {
                faultyIcon = new ShapeIcon(rectangle, width, height, resize, color, fillColor);
              } else if (region.shape == Display.Region.Shape.ellipse) {
                faultyIcon = new ShapeIcon(ellipse, width, height, resize, color, fillColor);
              } else if (region.shape == Display.Region.Shape.line) {
                faultyIcon = new ShapeIcon(line, width, height, resize, region.flip, color);
              }
              iconCache.put(faultyIconKey, faultyIcon);
            }
            ShapeIcon rolloverIcon = iconCache.get(rolloverIconKey);
            if (rolloverIcon == null) {
              // The two-argument Color constructor keeps the alpha of 120 that was ORed in above.
              Color color = noRolloverColor ? null : new Color(rolloverColor, true);
              Color fillColor = (noRolloverFillColor || rolloverFillColor < 0) ? null : new Color(rolloverFillColor, true);
              if (region.shape == Display.Region.Shape.rectangle) {
                rolloverIcon = new ShapeIcon(rectangle, width, height, resize, color, fillColor);
              } else if (region.shape == Display.Region.Shape.ellipse) {
                rolloverIcon = new ShapeIcon(ellipse, width, height, resize, color, fillColor);
              } else if (region.shape == Display.Region.Shape.line) {
                rolloverIcon = new ShapeIcon(line, width, height, resize, region.flip, color);
              }
              iconCache.put(rolloverIconKey, rolloverIcon);
            }
            Button button = new Button();
            button.setToolTipText(tooltipTextFor(relay, connection, thro));
            // Only the reset throw's button is exclusive; when the relay has no reset, every
            // button is non-exclusive.
            button.setExclusive(relay.reset != null && thro.index == relay.reset.index);
            // Active-low throws get an inverted button.
            button.setInverted(!thro.activeHigh);
            button.setIndicatedInverted(thro.readBackInverted);
            button.setIndicatedEnabled(thro.readBackAvailable);
            button.setContentAreaFilled(false);
            button.setBorder(BorderFactory.createEmptyBorder());
            button.setInactiveIcon(inactiveIcon);
            button.setActiveIcon(activeIcon);
            button.setRolloverIcon(rolloverIcon);
            button.setIndicatedIcon(indicatedIcon);
            button.setFaultyIcon(faultyIcon);
            // The icon's lead offsets shift the button so the drawn shape lands on the computed
            // spot. The bounds take the active icon's size for every state.
            x += -activeIcon.getLeadWidth();
            y += -activeIcon.getLeadHeight();
            button.setBounds(x, y, activeIcon.getIconWidth(), activeIcon.getIconHeight());
            // The group may be null here for single-bit relays without a reset.
            registerButton(thro.index, button, buttonGroup);
            // Occluding buttons are appended below everything added so far. The others go to index
            // 0 and paint above all current children, including the disabled overlay.
            add(button, region.occlude ? -1 : 0);
          }
        }
      }
      // add the label:
      Display.Region region = display.regions.get(relay.map);
      if (region != null) {
        JLabel label = new JLabel(relay.name);
        label.setFont(scaleFont(setFontStyle(label.getFont(), Font.BOLD), region.size, Constants.MIN_FONT_SIZE, scale, Constants.SCALE_EXPONENT));
        // The margin scales with zoom but never drops under MIN_MARGIN_SIZE.
        int margin = Math.max((int)(scale * MARGIN_SIZE), Constants.MIN_MARGIN_SIZE);
        label.setBorder(
          BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 1, 1, 1, FOREGROUND_COLOR),
            BorderFactory.createEmptyBorder(margin, margin, margin, margin)
          )
        );
        Dimension dim = label.getPreferredSize();
        // A label wider than the panel is clamped to the panel width.
        if (dim.width > panelSize.width)
          { dim.width = panelSize.width; label.setPreferredSize(dim); }
        int width = dim.width;
        int height = dim.height;
        // Unlike button regions, label x and y are the top-left offset, not the centre, so
        // centring adds half the spare width instead.
        int x = (int)Math.round(region.x * scale);
        int y = (int)Math.round(region.y * scale);
        if (region.halign == Display.Region.Justify.center)
          { x += (panelSize.width - width) / 2; }
        else if (region.halign == Display.Region.Justify.end)
          { x = panelSize.width - width - x; }
        if (region.valign == Display.Region.Justify.center)
          { y += (panelSize.height - height) / 2; }
        else if (region.valign == Display.Region.Justify.end)
          { y = panelSize.height - height - y; }
        label.setBounds(x, y, width, height);
        add(label);
        // The info button gets the label's exact bounds. It is added after the label, so it paints
        // beneath it and supplies the label's background, pressed and rollover colors.
        AbstractButton infoButton = newInfoButton(relay.definition);
        if (relay.name != null) { infoButton.setName(relay.name); }
        if (relay.definition != null) { infoButton.setToolTipText(relay.definition); }
        infoButton.setFocusPainted(false);
        infoButton.setContentAreaFilled(false);
        Color activeColor = new Color(Constants.ACTIVE_COLOR);
        // The rollover is the active color at alpha 120, matching the translucency used for throw
        // buttons.
        Color rolloverColor = new Color(
          activeColor.getRed(), activeColor.getGreen(), activeColor.getBlue(), 120
        );
        infoButton.setIcon(new ShapeIcon(rectangle, width, height, BACKGROUND_COLOR));
        infoButton.setPressedIcon(new ShapeIcon(rectangle, width, height, activeColor));
        infoButton.setRolloverIcon(new ShapeIcon(rectangle, width, height, rolloverColor));
        infoButton.setBounds(x, y, width, height);
        add(infoButton);
      }
    }
    // draw image underneath:
    getBackgroundLabel().setBounds(
      0, // x
      0, // y
      getBackgroundLabel().getIcon().getIconWidth(), // width
      getBackgroundLabel().getIcon().getIconHeight() // height
    );
    // Added last, so the image paints beneath every button, label and overlay.
    add(getBackgroundLabel());
  }
  
  /**
   * ORs the style into the existing one, so an italic font becomes bold italic rather than losing
   * its italic.
   */
  private Font setFontStyle(Font font, int style) {
    return font.deriveFont(font.getStyle() | style);
  }
  
  /**
   * A non-positive size falls back to the font's current size. The result is scale^exponent times
   * size, floored at min and rounded. For example, size 12, scale 2 and exponent 0.5 gives 16.97,
   * which rounds to 17.
   */
  private Font scaleFont(Font font, double size, double min, double scale, double exponent) {
    if (size <= 0.0) { size = font.getSize(); }
    size = Math.round(Math.max(Math.pow(scale, exponent) * size, min));
    return font.deriveFont((float)size);
  }
  
  private JLabel getDisabledLabel() {
    // The initial icon takes no color argument and matches the background image's dimensions.
    if (disabledLabel == null) {
      disabledLabel = new JLabel(new ShapeIcon(new Rectangle2D.Float(),
        getBackgroundLabel().getIcon().getIconWidth(), getBackgroundLabel().getIcon().getIconHeight()));
    }
    return disabledLabel;
  }
  
  private JLabel getBackgroundLabel() {
    // new ImageIcon is built from whatever image holds at first call, so the image is fixed once
    // this label exists.
    if (backgroundLabel == null) {
      backgroundLabel = new JLabel(new ImageIcon(image));
    }
    return backgroundLabel;
  }
  
  // override this to gray out the background image
  @Override
  public void setEnabled(boolean value) {
    super.setEnabled(value);
    // Enabling restores the overlay icon with no color argument, as it was built at first.
    if (value) {
      getDisabledLabel().setIcon(new ShapeIcon(new Rectangle2D.Float(),
        getBackgroundLabel().getIcon().getIconWidth(), getBackgroundLabel().getIcon().getIconHeight()));
    } else {
      // Disabling tints the overlay with the panel's own background color at DISABLED_ALPHA,
      // covering the image and whatever sits below the overlay.
      Color color = getBackground();
      getDisabledLabel().setIcon(new ShapeIcon(new Rectangle2D.Float(),
        getBackgroundLabel().getIcon().getIconWidth(), getBackgroundLabel().getIcon().getIconHeight(),
        new Color(color.getRed(), color.getGreen(), color.getBlue(), Constants.DISABLED_ALPHA)));
    }
  }
  
  /**
   * Gets the baseline, which is the bottom of the component.
   */
  @Override
  public int getBaseline(int width, int height) {
    // The baseline is the full height passed in, whatever the width.
    return height;
  }

}
