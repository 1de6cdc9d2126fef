/*
 * Holds integer and string constants shared across the app: layout size markers, activity request
 * codes, counter states, database limits, markers for new records, default category names, and
 * weekday and month labels.
 */
package com.torteno.studyhours;

public class MyConst {
	/* 画面全体の大きさ設定用 */
	static final int FP = -1;
	static final int WC = -2;
	
	/* 機能別のリクエストコード */
	static final int INTENT_CTG1 = 0;
	/**
	 * Each request code is distinct, from 0 through 19.
	 */
	static final int INTENT_CTG2 = 1;
	static final int INTENT_STUDYCALENDAR = 2;
	static final int INTENT_INPUT = 3;
	static final int INTENT_ANALYZE = 4;
	static final int INTENT_ANALYZE_CONDITION_TOTAL = 5;
	static final int INTENT_ANALYZE_TOTAL = 6;
	static final int INTENT_ANALYZE_CONDITION_CTG1 = 7;
	static final int INTENT_ANALYZE_CTG1 = 8;
	static final int INTENT_ANALYZE_CONDITION_CTG2 = 9;
	static final int INTENT_ANALYZE_CTG2 = 10;
	static final int INTENT_COUNTER = 11;
	static final int INTENT_TEST_TIMER_START = 12;
	static final int INTENT_TEST_TIMER_STOP = 13;
	static final int INTENT_BACK_UP = 14;
	static final int INTENT_SET_TARGET = 15;
	static final int INTENT_PROGRESS = 16;
	static final int INTENT_GRAPH = 17;
	static final int INTENT_CTG1_ORDER = 18;
	static final int INTENT_CTG2_ORDER = 19;

	/* カウンタの動作状態 */
	static final int READY = 0;
	/**
	 * The four counter states are distinct values from 0 to 3.
	 */
	static final int COUNT = 1;
	static final int STOP  = 2;
	static final int PAUSE = 3;

	/* DB管理の最大許容数 */
	static final int MAX_BOOK = 5;
	static final int MAX_CTG1 = 30;
	static final int MAX_CTG2 = 30;
	static final int MAX_LOG  = 30;
	static final int MAX_PER_PAGE = 10;

	/* DB管理の初期値番号 */
	static final int NEW_BOOK = -1;
	/**
	 * Every NEW_ marker shares the value -1.
	 */
	static final int NEW_CTG1 = -1;
	static final int NEW_CTG2 = -1;
	static final int NEW_LOG  = -1;
	static final int NEW_TARGET = -1;

	/* 初期設定のカテゴリ */
	static final String[] DEFAULT_CTG1 =
	{"英語","国語","古文","漢文","数学","物理","化学","生物","日本史","世界史"};
	/**
	 * Holds a single default entry.
	 */
	static final String[] DEFAULT_CTG2 =
	{"なし"};

	/* 曜日列の文字列 */
	static final String[] DOW =
	{"SUN","MON","TUE","WED","THU","FRI","SAT"};

	/* 月名の文字列 */
	static final String[] MONTH =
	{"JANUARY","FEBRUARY","MARCH","APRIL","MAY","JUNE",
     "JULY","AUGUST","SEPTEMBER","OCTOBER","NOVEMBER","DECEMBER"};
}
