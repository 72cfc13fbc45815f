/*
 * Opens the store page named by the Market149998_sublink resource, choosing the store through the
 * MarketUtils checks and passing each store a native link plus a web fallback.
 */
package com.mivorio.dev540217.app696617;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market149998 {

	public void runIntent (Context context)
	{
		Resources res = context.getApplicationContext().getResources();
		String sMarket = res.getString(R.string.Market149998_sublink);

		// Checks run in this order, and the Play branch is the default when neither earlier store
		// matches.
		if (MarketUtils.isAmazonMarket())
			runAmazonMarketIntent (context, sMarket);
		else if (MarketUtils.isSamsungMarket())
			runSamsungMarketIntent (context, sMarket);
		else
			runGoogleMarketIntent(context, sMarket);
	}

    private void runAmazonMarketIntent(Context context, String sMarket) {
        String apk = MarketUtils.extractPackageName(sMarket);
        // An empty package name shows a toast instead of opening anything.
        if(apk.length() > 0) {
            MarketUtils.openMarketLink(context, "amzn://apps/" + apk, "http://www.amazon.com/gp/mas/dl/" + apk);
        }
        else
        {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private void runSamsungMarketIntent(Context context, String sMarket) {
        String apk = MarketUtils.getSamsungLink(context, sMarket);
        // Unlike the branch above, a missing link returns silently with no toast.
        if(apk == null || apk.equals("")) {
            return;
        }

        MarketUtils.openMarketLink(context, apk, apk);
    }

    private void runGoogleMarketIntent(Context context, String sMarket) {
        String marketPrefix = "details?";
        String webPrefix = "http://play.google.com/store/apps/";
        // details? and developer? links get the http apps/ prefix, dev? links the https apps/
        // prefix, and anything else, such as search?q=x, the shorter store/ prefix.
        if(sMarket.startsWith(marketPrefix) || sMarket.startsWith("developer?")) {
            webPrefix = "http://play.google.com/store/apps/";
        }
        else if(sMarket.startsWith("dev?")) {
            webPrefix = "https://play.google.com/store/apps/";
        }
        else {
            webPrefix = "http://play.google.com/store/";
        }

        MarketUtils.openMarketLink(context, "market://" + sMarket, webPrefix + sMarket);
    }
}
