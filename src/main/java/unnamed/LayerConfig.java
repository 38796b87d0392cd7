/*
 * Holds the on/off state of each map layer, read and written through plain accessors, and three
 * static server addresses. buildLayerList turns that state into comma-separated layer names in a
 * fixed order. createLayers builds the set of attribute fields that a flood report reads. Only
 * floodplain, LOMA and the default layer start on.
 */
package unnamed;

/**
 * The map layers switched on in MapSettingsDialog, and the addresses of the map servers.
 */
public final class LayerConfig {
	/**
	 * Static and not final, so all instances share them and they can be reassigned at run time.
	 */
	public static String wfsUrl = "http://maps.example/nfhl/wfs";
	public static String wmsUrl = "http://maps.example/nfhl/wms";
	public static String tileUrl = "http://maps.example/nfhl/tiles";

	/**
	 * Only three flags start true, so the settings dialog opens with exactly its first three boxes
	 * checked, as the tests expect.
	 */
	private boolean floodplain = true;
	private boolean dfirm;
	private boolean bfe;
	private boolean loma = true;
	private boolean lomr;
	private boolean section;
	private boolean struct;
	private boolean q3;
	private boolean nid;
	private boolean nbi;
	private boolean defaultLayer = true;
	private boolean cbrs;
	private boolean ocf100;
	/**
	 * offline, loma and defaultLayer take no part in buildLayerList.
	 */
	private boolean offline;

	/**
	 * The tile layers that are on, comma-separated. LOMA cases are drawn as pins and the stream
	 * gages come from the local database, so neither is a tile layer.
	 */
	public final String buildLayerList() {
		// The order comes from the calls below, not from the order the boxes were clicked. With
		// floodplain and bfe on, the result is "nfhl:s_fld_haz_ar,nfhl:s_bfe"; with nothing on, it
		// is an empty string.
		StringBuilder layers = new StringBuilder();
		addLayer(layers, floodplain, "nfhl:s_fld_haz_ar");
		addLayer(layers, dfirm, "nfhl:s_firm_pan");
		addLayer(layers, bfe, "nfhl:s_bfe");
		addLayer(layers, lomr, "nfhl:s_lomr");
		addLayer(layers, section, "nfhl:s_xs");
		addLayer(layers, struct, "nfhl:s_gen_struct");
		addLayer(layers, q3, "q3:q3_floodplain");
		addLayer(layers, nid, "nid:dams");
		addLayer(layers, nbi, "nbi:bridges");
		addLayer(layers, cbrs, "nfhl:s_cbrs");
		addLayer(layers, ocf100, "ocf:floodplain_100");
		return layers.toString();
	}

	/**
	 * A comma goes before every name except the first, so there is never a leading or trailing
	 * comma.
	 */
	private static void addLayer(StringBuilder layers, boolean on, String name) {
		if (on) {
			if (layers.length() > 0)
				layers.append(",");
			layers.append(name);
		}
	}

	/**
	 * A report of the fields that the flood reports read, each from its WMS layer. The source key
	 * is "table:column".
	 */
	public static FeatureReportLoader createLayers() {
		// A new loader on each call, so two reports never share field objects.
		FeatureReportLoader loader = new FeatureReportLoader();
		loader.reportTitle = "Flood Information";
		// Several fields come from one layer, for example the first two both from the hazard area
		// layer, each naming its own column.
		addField(loader, "Flood Zone", "nfhl:s_fld_haz_ar", "s_fld_haz_ar:fld_zone");
		addField(loader, "Floodway", "nfhl:s_fld_haz_ar", "s_fld_haz_ar:floodway");
		addField(loader, "CID", "nfhl:s_pol_ar", "s_pol_ar:cid");
		addField(loader, "Jurisdiction Name", "nfhl:s_pol_ar", "s_pol_ar:pol_name1");
		addField(loader, "FEMA Region", "nfhl:s_pol_ar", "s_pol_ar:fema_region");
		addField(loader, "DFIRM Panel", "nfhl:s_firm_pan", "s_firm_pan:firm_pan");
		addField(loader, "FIRM Effective Date", "nfhl:s_firm_pan", "s_firm_pan:eff_date");
		addField(loader, "Quad Name", "usgs:s_quad", "s_quad:quad_name");
		addField(loader, "Watershed", "usgs:s_huc", "s_huc:huc_name");
		return loader;
	}

	private static void addField(FeatureReportLoader loader, String name, String layer, String sourceKey) {
		// The field returned by the loader is filled in place after it is created.
		ReportField field = loader.addField();
		field.name = name;
		field.layer = layer;
		field.sourceKey = sourceKey;
	}

	/**
	 * Plain accessors with no checks between flags; the tests set them through the settings
	 * dialog's check boxes.
	 */
	public final boolean getFloodplain() { return floodplain; }
	public final void setFloodplain(boolean on) { floodplain = on; }
	public final boolean getDfirm() { return dfirm; }
	public final void setDfirm(boolean on) { dfirm = on; }
	public final boolean getBfe() { return bfe; }
	public final void setBfe(boolean on) { bfe = on; }
	public final boolean getLoma() { return loma; }
	public final void setLoma(boolean on) { loma = on; }
	public final boolean getLomr() { return lomr; }
	public final void setLomr(boolean on) { lomr = on; }
	public final boolean getSection() { return section; }
	public final void setSection(boolean on) { section = on; }
	public final boolean getStruct() { return struct; }
	public final void setStruct(boolean on) { struct = on; }
	public final boolean getQ3() { return q3; }
	public final void setQ3(boolean on) { q3 = on; }
	public final boolean getNid() { return nid; }
	public final void setNid(boolean on) { nid = on; }
	public final boolean getNbi() { return nbi; }
	public final void setNbi(boolean on) { nbi = on; }
	public final boolean getDefaultLayer() { return defaultLayer; }
	public final void setDefaultLayer(boolean on) { defaultLayer = on; }
	public final boolean getCbrs() { return cbrs; }
	public final void setCbrs(boolean on) { cbrs = on; }
	public final boolean getOcf100() { return ocf100; }
	public final void setOcf100(boolean on) { ocf100 = on; }
	public final boolean getOffline() { return offline; }
	public final void setOffline(boolean on) { offline = on; }
}
