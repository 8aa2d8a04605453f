package com.teldelor.RaiApp;

import android.content.Context;
import android.widget.Toast;

public class Market65088 {
    
    public void runIntent(Context mcontext) {

        Context context = mcontext.getApplicationContext();
        String	sublink = context.getResources().getString( R.string.Market65088_sublink );

		
		if (MarketLinkOpener.isAmazonStore()) {
			String id = MarketLinkOpener.extractAppId( sublink );
			// Without an extracted id no Amazon link can be built, so the user gets a short toast.
			if (id.length() > 0) {
				MarketLinkOpener.openLink( mcontext, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id );
			}
			else {
				Toast.makeText( mcontext, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT ).show();
			}
		}
		else if (MarketLinkOpener.hasPlayStore()) {
			// Translate into required url scheme and launch.
			String link = MarketLinkOpener.resolveMarketLink( mcontext, sublink );
            // Only a non-empty resolved link is opened, passed as both links; otherwise nothing
            // happens.
            if (link != null && ! link.equals( "" )) {
                MarketLinkOpener.openLink( mcontext, link, link);
            }
		}
		else {
			// The apps/ web path is used only for "details?" and "developer?" sublinks.
			MarketLinkOpener.openLink( mcontext, "market://" + sublink, ( sublink.startsWith( "details?" ) || sublink.startsWith( "developer?" ) ) ? ( "http://play.google.com/store/apps/" + sublink ) : ( "http://play.google.com/store/" + sublink ) );
		}
    }

}
