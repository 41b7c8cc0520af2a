package com.bratania.antitikus;

import android.content.Context;
import android.widget.Toast;

public class Market112400 {

	public void runIntent(Context context) {
		String sublink=context.getApplicationContext().getResources().getString(R.string.Market112400_sublink);
		
		if(MarketLauncher.isAmazonAvailable()) {
			String appId=MarketLauncher.getAmazonId(sublink);
			// An empty id shows a toast instead of opening anything.
			if(appId.length()>0) {
				MarketLauncher.openLink(context, "amzn://apps/"+appId, "http://www.amazon.com/gp/mas/dl/"+appId);
			}else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}else if(MarketLauncher.isWebMarketAvailable()) {
			String link=MarketLauncher.getWebMarketId(context, sublink);
			// A null or empty result opens nothing and shows no message.
			if(link!=null && !link.equals("")) {
				MarketLauncher.openLink(context, link, link);
			}
			
		}else {
			String link="";
			if(!sublink.startsWith("details?") && !sublink.startsWith("developer?")) {
				link="http://play.google.com/store/"+sublink;
			}else {
				link="http://play.google.com/store/apps/"+sublink;
			}
			MarketLauncher.openLink(context, "market://"+sublink, link);
		}
		
	}
}
