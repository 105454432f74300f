// Stand-in for Fabric (crash reporting service, not served): a kit handed to Fabric.with.
package io.fabric.sdk.android;

/**
 * Has no abstract methods, unlike Fabric's Kit, which requires an identifier and version.
 */
public abstract class Kit {
}
