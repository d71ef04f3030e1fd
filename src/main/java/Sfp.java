/*
 * Gives SwitchSfp's inherited behaviour the default-package name Sfp, adding no members of its
 * own.
 */
import ex.switchx.SwitchSfp;

public class Sfp extends SwitchSfp {}
