/*
 * Subclasses osmdroid's MapTileProviderArray without adding any behaviour: both constructors pass
 * the tile source, the receiver registration and, in the second form, the array of module
 * providers straight to the superclass.
 */
package de.torriza.mtk;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public class TorrizaMapTileProvider extends MapTileProviderArray {

	public TorrizaMapTileProvider(ITileSource pTileSource,
			IRegisterReceiver pRegisterReceiver) {
		super(pTileSource, pRegisterReceiver);
		
	}

	public TorrizaMapTileProvider(ITileSource pTileSource,
			IRegisterReceiver pRegisterReceiver,
			MapTileModuleProviderBase[] pTileProviderArray) {
		super(pTileSource, pRegisterReceiver, pTileProviderArray);
	}

}
