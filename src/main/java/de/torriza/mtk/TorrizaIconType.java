/*
 * Groups icons of one type with their visibility, icon file name and Google overlay.
 */
package de.torriza.mtk;

import java.util.ArrayList;
import java.util.List;

public class TorrizaIconType {
	  String id = "";
	  boolean isVisible = false;
	  String iconFileName = "";
	  TorrizaIconItemizedOverlay iconOverlayGoogle = null;
	  List<TorrizaIcon> icons = new ArrayList<TorrizaIcon>();
}
