package com.zentelio.lite.cocovaults5.importer;

/** Brings the vaults of another plugin into this one's storage. */
public interface Importer {
    /** The name admins type and see. */
    String name();

    /** Whether the source plugin or its data is present. */
    boolean available();

    /** Writes every vault it finds through the context; the option is the command's word after the name, or null. */
    void run(ImportContext context, String option) throws Exception;
}
