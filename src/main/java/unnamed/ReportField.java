package unnamed;

/**
 * Configuration for a single field within a report.
 */
public final class ReportField {
    /**
     * Field name on display
     */
    public String name;
    /**
     * Layer name on source server
     */
    public String layer;
    /**
     * Key name in source report.
     */
    public String sourceKey;
    /**
     * The value loaded from the source report or the default value.
     */
    public String value = "";

    /**
     * The loader argument is not stored. name, layer and sourceKey start null.
     */
    public ReportField(FeatureReportLoader loader) {}
}
