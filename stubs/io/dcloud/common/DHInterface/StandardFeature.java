/*
 * Stand-in for the H5+ runtime's base class of a feature: the runtime creates the feature class
 * that the app registers and calls its public methods by name from page script.
 */
package io.dcloud.common.DHInterface;

public class StandardFeature {
}
