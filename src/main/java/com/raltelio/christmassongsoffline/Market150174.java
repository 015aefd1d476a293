package com.raltelio.christmassongsoffline;

import android.content.Context;
import android.widget.Toast;

public class Market150174 {

    public void runIntent(Context context) {
        final Context ctx = context.getApplicationContext();
        String installAppUrl = ctx.getResources().getString(R.string.Market150174_sublink);

        // Amazon device: open the Amazon Appstore link
        if (MarketHelper.isAmazonDevice()) {
            String amazonId = MarketHelper.extractId(installAppUrl);

            // An empty id produces a toast instead of a link.
            if (amazonId.length() > 0) {
                String marketApp = "amzn://apps/" + amazonId;
                String marketUrl = "http://www.amazon.com/gp/mas/dl/" + amazonId;

                MarketHelper.openUrl(context, marketApp, marketUrl);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        // Other devices
        else {
            if (MarketHelper.hasMarketApp(context)) {
                String installLink = MarketHelper.resolveId(context, installAppUrl);

                // A null or empty resolved link opens nothing and shows no message.
                if (installLink != null && !installLink.equals("")) {
                    MarketHelper.openUrl(context, installLink, installLink);
                }
            } else {
                String marketApp = "market://" + installAppUrl;
                String marketUrl;

                if (installAppUrl.startsWith("details?")
                        || installAppUrl.startsWith("developer?"))
                    marketUrl = "http://play.google.com/store/apps/" + installAppUrl;
                else if (installAppUrl.startsWith("dev?"))
                    marketUrl = "https://play.google.com/store/apps/" + installAppUrl;
                else
                    marketUrl = "http://play.google.com/store/" + installAppUrl;

                MarketHelper.openUrl(context, marketApp, marketUrl);
            }
        }
    }
}
