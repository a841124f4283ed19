/*
 * Empty class with no members, so it offers nothing to call.
 */
package com.zenrelix.voicerecorder.util;

public class DBAConvertor
{
}
