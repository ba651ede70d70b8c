/*
 * Reads INSEE records for a postal code straight from the local INSEE database, synchronously,
 * without starting any web operation. It can also turn a list of those records into a string
 * array.
 */
package com.zalveza.sider.providers;

import android.content.Context;

import com.zalveza.sider.databases.InseeDatabase;
import com.zalveza.sider.models.Insee;
import com.zalveza.sider.models.Resource;

import java.util.ArrayList;
import java.util.List;

public class InseeProvider extends DataProvider {
	public InseeProvider(Context context, IProviderListener listener) {
		super(context, listener);
	}

	/**
	 * Returns a list of INSEE. A postal code maybe linked to several INSEE.
	 * 
	 * @param postalCode
	 *            Postal code
	 * @return List of INSEE
	 */
	public ArrayList<Insee> getINSEE(String postalCode) {
		ArrayList<Insee> inseeList = new ArrayList<Insee>();
		InseeDatabase database = InseeDatabase.getInstance(context);

		List<Resource> inseeResourceList = database.getEntities(postalCode);
		// Every resource returned for the postal code is cast to Insee; an empty result gives an
		// empty list.
		for (Resource res : inseeResourceList) {
			Insee insee = (Insee) res;
			inseeList.add(insee);
		}

		return inseeList;
	}
	
	public static String[] inseeToStringArray(List<Insee> insees) {
		// The array matches the list's size and order, holding each entry's cedex value; an empty
		// list gives an empty array.
		String[] ret = new String[insees.size()];
		int i = 0;
		
		for (Insee insee : insees) {
			ret[i] = insee.getCedex();
			i++;
		}
		
		return ret;
	}
}
