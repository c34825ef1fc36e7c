/*
 * Declares an empty class with no members or behavior.
 */
package com.jaldedor

class DRMConfigurationExternalSyntheticBackport0
