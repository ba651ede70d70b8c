/*
 * Builds a PackageAdapter holding one item of quantity 4 and its article, sets a shipping cost and
 * recomputes the totals. It then reads the amounts from the adapter's last row. With no connected
 * user, the price of 25 is used and the net price of 20 is not.
 */
package com.zalveza.sider.adapters;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveza.sider.R;
import com.zalveza.sider.SiderTest;
import com.zalveza.sider.activities.ArticleActivity;
import com.zalveza.sider.models.Article;
import com.zalveza.sider.models.Item;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PackageTotalTest extends SiderTest {

	private static String footer(PackageAdapter adapter, ListView list, int id) {
		// The last position is the totals row; a null convertView makes the adapter build a fresh
		// view.
		return ((TextView) adapter.getView(adapter.getCount() - 1, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void totalsUsePublicPricesWithoutUserAndTaxTheShippingButNotTheDeee() {
		// The activity is built but not created; it serves only as a context.
		Activity activity = Robolectric.buildActivity(ArticleActivity.class).get();
		ArrayList<Item> items = new ArrayList<>();
		Item item = new Item();
		item.setArticleId("000001");
		item.setQuantity(4);
		items.add(item);
		PackageAdapter adapter = new PackageAdapter(activity, items);
		Article article = new Article();
		article.setArticleId("000001");
		article.setPrice(25f);
		article.setNetPrice(20f);
		article.setDEEE(0.5f);
		adapter.articles.put("000001", article);
		adapter.currentShippingCost = 10f;
		// 4 × 25 = 100 subtotal, and with 10 shipping that is 110. VAT of 22 is 20% of 110, so
		// shipping is taxed, and 110 + 22 = 132. DEEE is 4 × 0.5 = 2 and is left out of 132.
		adapter.updateTotal();

		ListView list = new ListView(activity);
		assertEquals("100.00 €", footer(adapter, list, R.id.sub_total_ht));
		assertEquals("110.00 €", footer(adapter, list, R.id.total_ht));
		assertEquals("22.00 €", footer(adapter, list, R.id.total_tva));
		assertEquals("132.00 €", footer(adapter, list, R.id.total_ttc));
		assertEquals("2.00 €", footer(adapter, list, R.id.total_deee));
	}
}
