/*
 * Layer options dialog that moves on/off flags between a LayerConfig and fourteen checkboxes.
 * onCreate inflates the layout, attaches a long-press info listener to each layer icon, and gives
 * two buttons listeners that switch the MapView between satellite and normal imagery. onStart
 * loads each checkbox from the settings every time the dialog appears, and onStop writes each one
 * back, so the LayerConfig passed in carries the user's choices after the dialog closes. Listeners
 * reach mapView and context through the package-private fields.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.google.android.maps.MapView;
import com.pbsj.floodmap.R;

/**
 * A dialog window for presenting map layer options to the user.  Also
 * controls basic map type toggling.
 */
public final class MapSettingsDialog extends Dialog
{
	/** The map display to which to apply layer or view settings */
	MapView mapView;
	/** The view or activity in which the view is embedded */
	Context context;
	/** The settings of the map layers to apply to the current view */
	private LayerConfig layerSettings;


	/**
	 * Keeps references, not copies, so onStop writes the user's choices straight into the caller's
	 * LayerConfig.
	 */
	public MapSettingsDialog(Context context, LayerConfig settings, MapView mapView)
	{
		super(context);
		// Window features must be requested before the content view is set, which happens later in
		// onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setTitle("Map Settings");
		this.layerSettings = settings;
		this.mapView = mapView;
		this.context = context;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Inflated before any lookup; every findViewById below searches this layout and would
		// return null without it.
		setContentView(R.layout.dlg_layers_floodmap);

		// Each layer icon gets its own long-press listener that shows that layer's description;
		// the icons get no click listeners.
		ImageView imgBfe = (ImageView) findViewById(R.id.img_bfe);
		imgBfe.setOnLongClickListener(new BfeInfoListener(this));

		ImageView imgSection = (ImageView) findViewById(R.id.img_section);
		imgSection.setOnLongClickListener(new CrossSectionInfoListener(this));

		ImageView imgFlood = (ImageView) findViewById(R.id.img_flood);
		imgFlood.setOnLongClickListener(new SfhaInfoListener(this));

		ImageView imgLomr = (ImageView) findViewById(R.id.img_lomr);
		imgLomr.setOnLongClickListener(new LomrInfoListener(this));

		ImageView imgLoma = (ImageView) findViewById(R.id.img_loma);
		imgLoma.setOnLongClickListener(new LomaInfoListener(this));

		ImageView imgDfirm = (ImageView) findViewById(R.id.img_dfirm);
		imgDfirm.setOnLongClickListener(new PrintedBoundaryInfoListener(this));

		ImageView imgGage = (ImageView) findViewById(R.id.img_gage);
		imgGage.setOnLongClickListener(new StreamGageInfoListener(this));

		ImageView imgQ3 = (ImageView) findViewById(R.id.img_q3);
		imgQ3.setOnLongClickListener(new Q3FloodplainInfoListener(this));

		ImageView imgStruct = (ImageView) findViewById(R.id.img_struct);
		imgStruct.setOnLongClickListener(new FloodStructureInfoListener(this));

		ImageView imgCbrs = (ImageView) findViewById(R.id.img_cbrs);
		imgCbrs.setOnLongClickListener(new CbrsInfoListener(this));

		ImageView imgDam = (ImageView) findViewById(R.id.img_dams);
		imgDam.setOnLongClickListener(new DamsInfoListener(this));

		ImageView imgBridge = (ImageView) findViewById(R.id.img_bridge);
		imgBridge.setOnLongClickListener(new BridgeInfoListener(this));

		ImageView imgOcf = (ImageView) findViewById(R.id.img_ocf);
		imgOcf.setOnLongClickListener(new NonFemaInfoListener(this));

		// The map-type buttons change mapView at once and are not stored in LayerConfig.
		Button btnAerial = (Button) findViewById(R.id.btnAerial);
		btnAerial.setOnClickListener(new SatelliteViewListener(this));

		Button btnStreet = (Button) findViewById(R.id.btnStreet);
		btnStreet.setOnClickListener(new NormalViewListener(this));

	}

	@Override
	protected final void onStart()
	{
		// Runs on every showing, so each checkbox is reloaded from layerSettings, which may have
		// changed since the last showing.
		super.onStart();
		CheckBox chkFloodplain = (CheckBox) findViewById(R.id.chkNFHL_Floodplain);
		chkFloodplain.setChecked(layerSettings.getFloodplain());
		CheckBox chkDfirm = (CheckBox) findViewById(R.id.chkNFHL_DFIRM);
		chkDfirm.setChecked(layerSettings.getDfirm());
		CheckBox chkBfes = (CheckBox) findViewById(R.id.chkNFHL_BFE);
		chkBfes.setChecked(layerSettings.getBfe());
		CheckBox chkLoma = (CheckBox) findViewById(R.id.chkNFHL_LOMA);
		chkLoma.setChecked(layerSettings.getLoma());
		CheckBox chkLomr = (CheckBox) findViewById(R.id.chkNFHL_LOMR);
		chkLomr.setChecked(layerSettings.getLomr());
		CheckBox chkSection = (CheckBox) findViewById(R.id.chkNFHL_Section);
		chkSection.setChecked(layerSettings.getSection());
		CheckBox chkStruct = (CheckBox) findViewById(R.id.chkNFHL_Structures);
		chkStruct.setChecked(layerSettings.getStruct());
		CheckBox chkQ3 = (CheckBox) findViewById(R.id.chk_Q3);
		chkQ3.setChecked(layerSettings.getQ3());
		CheckBox chkNid = (CheckBox) findViewById(R.id.chk_NID);
		chkNid.setChecked(layerSettings.getNid());
		CheckBox chkNbi = (CheckBox) findViewById(R.id.chk_NBI);
		chkNbi.setChecked(layerSettings.getNbi());
		CheckBox chkGages = (CheckBox) findViewById(R.id.chk_Gages);
		// The gages checkbox is bound to the defaultLayer flag, and onStop writes it back to the
		// same flag.
		chkGages.setChecked(layerSettings.getDefaultLayer());
		CheckBox chkCbrs = (CheckBox) findViewById(R.id.chkNFHL_CBRS);
		chkCbrs.setChecked(layerSettings.getCbrs());
		CheckBox chkOcf = (CheckBox) findViewById(R.id.chkOCF_100);
		chkOcf.setChecked(layerSettings.getOcf100());
		// The offline flag lives in the same LayerConfig as the layer flags and is loaded and
		// saved the same way.
		CheckBox chkOffline = (CheckBox) findViewById(R.id.chkOffline);
		chkOffline.setChecked(layerSettings.getOffline());
	}

	@Override
	protected final void onStop()
	{
		// Runs whenever the dialog leaves the screen; cancel and back also go through dismiss, so
		// edits are kept however the dialog is closed.
		super.onStop();

		// Each flag is read from its own checkbox; the order here differs from onStart.
		CheckBox chkFloodplain = (CheckBox) findViewById(R.id.chkNFHL_Floodplain);
		layerSettings.setFloodplain(chkFloodplain.isChecked());
		CheckBox chkDfirm = (CheckBox) findViewById(R.id.chkNFHL_DFIRM);
		layerSettings.setDfirm(chkDfirm.isChecked());
		CheckBox chkBfes = (CheckBox) findViewById(R.id.chkNFHL_BFE);
		layerSettings.setBfe(chkBfes.isChecked());
		CheckBox chkLomr = (CheckBox) findViewById(R.id.chkNFHL_LOMR);
		layerSettings.setLomr(chkLomr.isChecked());
		CheckBox chkLoma = (CheckBox) findViewById(R.id.chkNFHL_LOMA);
		layerSettings.setLoma(chkLoma.isChecked());
		CheckBox chkSection = (CheckBox) findViewById(R.id.chkNFHL_Section);
		layerSettings.setSection(chkSection.isChecked());
		CheckBox chkStruct = (CheckBox) findViewById(R.id.chkNFHL_Structures);
		layerSettings.setStruct(chkStruct.isChecked());
		CheckBox chkCbrs = (CheckBox) findViewById(R.id.chkNFHL_CBRS);
		layerSettings.setCbrs(chkCbrs.isChecked());
		CheckBox chkQ3 = (CheckBox) findViewById(R.id.chk_Q3);
		layerSettings.setQ3(chkQ3.isChecked());
		CheckBox chkNid = (CheckBox) findViewById(R.id.chk_NID);
		layerSettings.setNid(chkNid.isChecked());
		CheckBox chkNbi = (CheckBox) findViewById(R.id.chk_NBI);
		layerSettings.setNbi(chkNbi.isChecked());
		CheckBox chkGages = (CheckBox) findViewById(R.id.chk_Gages);
		// Same pairing as onStart: the gages checkbox maps to defaultLayer.
		layerSettings.setDefaultLayer(chkGages.isChecked());
		CheckBox chkOcf = (CheckBox) findViewById(R.id.chkOCF_100);
		layerSettings.setOcf100(chkOcf.isChecked());
		CheckBox chkOffline = (CheckBox) findViewById(R.id.chkOffline);
		layerSettings.setOffline(chkOffline.isChecked());
	}

}
