package com.evnenix.ipaygold.fedex.utils;

import com.evnenix.ipaygold.fedex.activities.BaseReaderActivity;
import com.evnenix.ipaygold.fedex.fedex.FedexAWBFragment;
import com.evnenix.ipaygold.fedex.listitems.TransactionItem;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide defaults.
 */
public class Configuration {

	public static TransactionItem.COIN_TYPE defaultCoinType = TransactionItem.COIN_TYPE.NIS;

	public static final BaseReaderActivity.READER_TYPE DEFAULT_READER_TYPE = BaseReaderActivity.READER_TYPE.v2;

	public static final FedexAWBFragment.SWITCH_STATUS DEFAULT_AWB_TAB = FedexAWBFragment.SWITCH_STATUS.HANDOFF;

	/**
	 * Raw barcode length to the character indices that form the AWB. Lengths with no entry pass
	 * through unchanged; no label format is known, so the map is empty.
	 */
	public static final Map<Integer, Integer[]> BARCODE_ENCODINGS = new HashMap<Integer, Integer[]>();
}
