/*
 * Keeps one lazily created shared instance tied to the Context passed on the first getInstance
 * call; any later context is ignored.
 */
package com.zenrelix.voicerecorder;

import android.content.Context;

public class PremiumUnlock {
	Context m_ctx;


	PremiumUnlock( Context c )
	{
		m_ctx = c;
	}

	private static PremiumUnlock p = null;

	public static PremiumUnlock getInstance( Context ctx){
		if( p == null ){
			p = new PremiumUnlock( ctx );
		}
		return p;
	}

	public void unlock(){
	}

}
