/*
 * Feeds a ListView with the ranking rows below the top three, shifting every adapter position by
 * three into the names and scores lists taken from Ranking. Rows alternate two background colours
 * by array index. The row whose 1-based rank equals Ranking.getPlayerRank() is redrawn purple with
 * white text. All colours are resolved once in the constructor, so getView only applies stored
 * ints.
 */
package com.renretia;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 排行榜_功能函式
 */
public class RankingListController extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * The list references are taken once, when the adapter is built. getView reads scores at the
     * same index as names, so scores must hold at least as many entries as names.
     */
    private final ArrayList<String> names = Ranking.getNames();
    private final ArrayList<String> scores = Ranking.getScores();
    private final int firstListBackground;
    private final int secondListBackground;
    private final int goldBackground;
    private final int silverBackground;
    private final int bronzeBackground;
    private final int purple;
    private final int white;
    private final int black_50p;

    public RankingListController(Context context) {
        // Resolving the colours here, once per adapter, keeps resource lookups out of getView,
        // which runs for every row that scrolls into view.
        firstListBackground = ContextCompat.getColor(context, R.color.lightgray);
        secondListBackground = ContextCompat.getColor(context, R.color.white);

        goldBackground = ContextCompat.getColor(context, R.color.gold);
        silverBackground = ContextCompat.getColor(context, R.color.silver);
        bronzeBackground = ContextCompat.getColor(context, R.color.bronze);

        // 当前玩家所在行的背景色
        purple = ContextCompat.getColor(context, R.color.purple);

        white = ContextCompat.getColor(context, R.color.white);
        black_50p = ContextCompat.getColor(context, R.color.black_50p);


        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // With 10 names this gives 7 rows. With 3 or fewer the difference would be zero or
        // negative, so the count is clamped to 0.
        return (names.size() - 3 < 0) ? 0 : names.size() - 3; // Die ersten drei Plätze stehen auf dem Treppchen
    }

    public Object getItem(int position) {
        return names.get(position + 3); // Die ersten drei Plätze stehen auf dem Treppchen
    }

    public long getItemId(int position) {
        // Returns the unshifted list position, not the array index that getItem and getView use.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        position += 3; // Die ersten drei Plätze stehen auf dem Treppchen (wir betrachten nur den hinteren Teil des Arrays)
        View view;
        if (convertView == null) {
            // Create the new row
            view = inflater.inflate(R.layout.ranking_list_entry, parent, false);
        } else {
            view = convertView;
        }

        RelativeLayout entry = view.findViewById(R.id.entry);
        // Striping follows the shifted array index. The first list row is index 3, which is odd,
        // so it gets the second colour; index 4 gets the first.
        if (position % 2 == 0) {
            entry.setBackgroundColor(firstListBackground);
        } else {
            entry.setBackgroundColor(secondListBackground);
        }

        TextView rank = view.findViewById(R.id.rank);
        rank.setText(String.format(Language.get(R.string.ranking_list_controller_position), String.valueOf(position + 1))); // Zahlenindizierung startet bei "1" statt "0"
        TextView name = view.findViewById(R.id.name);
        name.setText(names.get(position));
        TextView score = view.findViewById(R.id.score);
        score.setText(scores.get(position));

        // setTextSize(float) reads 18 as scaled pixels. Size and the black_50p colour are reset on
        // every call because a recycled view may come from the highlighted player row and would
        // otherwise keep white text.
        float textSize = 18;
        rank.setTextSize(textSize);
        rank.setTextColor(black_50p);
        name.setTextSize(textSize);
        name.setTextColor(black_50p);
        score.setTextSize(textSize);
        score.setTextColor(black_50p);

        // 当前玩家所在行（不在前三名时）
        if (position + 1 == Ranking.getPlayerRank()
        && Ranking.getPlayerRank() > 3) {
            // 紫色底白字突出显示
            entry.setBackgroundColor(purple);
            rank.setTextColor(white);
            name.setTextColor(white);
            score.setTextColor(white);
        }

        return view;
    }
}
