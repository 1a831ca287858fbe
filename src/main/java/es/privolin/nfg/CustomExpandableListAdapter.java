/*
 * Turns a list of ItemsMenu entries into a two-level expandable side menu, where the groups are
 * the list entries and the children are each entry's subitems. How a group row looks and acts
 * depends on its level. Level 1 rows are colored headers that ignore taps. Level 2 rows that have
 * subitems expand or collapse through the stored ExpandableListView and show an up or down arrow.
 * Level 2 rows without subitems, and every child row drawn, open their URL through the hosting
 * context, which must be a WebActivity. Colors come from the shared MainActivity.config.
 */
package es.privolin.nfg;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class CustomExpandableListAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Positions passed in by the list view index this list directly, and each entry's subitems are
     * that group's children.
     */
    List<ItemsMenu> expandableListItems;
    /**
     * Kept so that a group row's own click listener can expand or collapse its group by position.
     */
    private ExpandableListView listView;


    public CustomExpandableListAdapter(Context context, List<ItemsMenu> expandableListItems, ExpandableListView listView) {
        this.listView = listView;
        this.context = context;
        this.expandableListItems = expandableListItems;
    }

    @Override
    public Object getChild(int listPosition, int expandedListPosition) {
        // Only called for groups with non-null subitems, because getChildrenCount reports 0 for
        // the others.
        return this.expandableListItems.get(listPosition).getSubitems().get(expandedListPosition);
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        // Child ids are only positions inside their group, so they repeat across groups; this
        // matches hasStableIds returning false.
        return expandedListPosition;
    }

    @Override
    public View getChildView(int listPosition, int expandedListPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // Inflate only when no recycled row is offered; otherwise the recycled view is reused and
        // rebound below.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(this.context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.list_item, null);
        }

        ItemsMenu groupAux = (ItemsMenu)getGroup(listPosition);
        // Text and listener are set only under a level 2 group that has subitems; in any other
        // case the row is returned unchanged.
        if (groupAux.getLevel() == 2 && groupAux.getSubitems() != null) {
            final ItemsMenu expandedListItem = (ItemsMenu) getChild(listPosition, expandedListPosition);
            final String expandedListText = expandedListItem.getName();
            TextView expandedListTextView = convertView.findViewById(R.id.expandedListItem);
            expandedListTextView.setText(expandedListText);
            // The listener is replaced on every bind, so a recycled row always opens the item it
            // currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    ((WebActivity)context).loadURLfromMenu(expandedListItem.getUrl(), expandedListItem.getName());
                }
            });
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int listPosition) {
        // Null subitems count as zero children, so level 1 groups and leaf links never expand.
        if (this.expandableListItems.get(listPosition).getSubitems() != null) {
            return this.expandableListItems.get(listPosition).getSubitems().size();
        } else {
            return 0;
        }


    }

    @Override
    public Object getGroup(int listPosition) {
        return this.expandableListItems.get(listPosition);
    }

    @Override
    public int getGroupCount() {
        return this.expandableListItems.size();
    }

    @Override
    public long getGroupId(int listPosition) {
        return listPosition;
    }



    @Override
    public View getGroupView(final int listPosition, final boolean isExpanded, View convertView,
                             ViewGroup parent) {

        final ItemsMenu groupAux = (ItemsMenu)getGroup(listPosition);
        final String listTitle = groupAux.getName();

        // The holder caches the row's three views in the view tag, so recycled rows skip the
        // findViewById lookups.
        groupHolder holder;

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(this.context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.list_group, null);

            holder = new groupHolder();

            holder.name = convertView.findViewById(R.id.listTitle);
            holder.arrow = convertView.findViewById(R.id.arrow);
            holder.bg = convertView.findViewById(R.id.itembg);

            convertView.setTag(holder);
        } else {
            holder = (groupHolder) convertView.getTag();
        }
        holder.name.setText(listTitle);
        // The arrow is a glyph drawn with this asset font, and its up or down character comes from
        // string resources.
        Typeface font = Typeface.createFromAsset(this.context.getAssets(), "fontawesome-webfont.ttf");
        holder.arrow.setTypeface(font);

        //Set TextStyle depending on element level on the menu
        if (groupAux.getLevel() == 1) {
            // The text turns black only when the color string is exactly "#ffffff" in lowercase;
            // for example "#FFFFFF" still selects white text.
            holder.bg.setBackgroundColor(Color.parseColor(MainActivity.config.primaryColor));
            if (!"#ffffff".equals(MainActivity.config.primaryColor)) {
                holder.name.setTextColor(Color.WHITE);
            } else {
                holder.name.setTextColor(Color.BLACK);
            }
            // INVISIBLE rather than GONE keeps the arrow's space, so titles stay aligned with the
            // level 2 rows.
            holder.arrow.setVisibility(View.INVISIBLE);
            //Set OnClick
            holder.bg.setOnClickListener(new View.OnClickListener() {
                // The empty listener makes the row absorb taps, so a header does nothing when
                // tapped.
                @Override
                public void onClick(View v) {

                }
            });
        }

        if (groupAux.getLevel() == 2) {


            if (groupAux.getSubitems() != null) {
                holder.bg.setBackgroundColor(Color.parseColor(MainActivity.config.secondaryColor));
                if (!"#ffffff".equals(MainActivity.config.secondaryColor)) {
                    holder.name.setTextColor(Color.WHITE);
                } else {
                    holder.name.setTextColor(Color.BLACK);
                }
                holder.arrow.setVisibility(View.VISIBLE);
                //Set OnClick
                holder.bg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isExpanded is captured when the row is bound, so the toggle relies on
                        // the row being bound again after each expand or collapse.
                        if(isExpanded){
                            listView.collapseGroup(listPosition);
                        }else{
                            listView.expandGroup(listPosition);
                        }
                    }
                });
                if(isExpanded) {
                    holder.arrow.setText(this.context.getResources().getString(R.string.fa_angle_up));
                }else{
                    holder.arrow.setText(this.context.getResources().getString(R.string.fa_angle_down));
                }

            } else {
                // A level 2 row with no subitems is a direct link, drawn black on white with no
                // arrow.
                holder.bg.setBackgroundColor(Color.WHITE);
                holder.name.setTextColor(Color.BLACK);
                holder.arrow.setVisibility(View.INVISIBLE);
                //Set OnClick
                holder.bg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ((WebActivity)context).loadURLfromMenu(groupAux.getUrl(), groupAux.getName());

                    }
                });

            }
        }

        return convertView;

    }

    @Override
    public boolean hasStableIds() {
        return false;
    }


    /**
     * Row view cache stored through setTag and read back through getTag in getGroupView.
     */
    public class groupHolder {
        private TextView name;
        private TextView arrow;
        private LinearLayout bg;
    }
    /**
     * Children stay selectable; their taps are handled by the listener set in getChildView.
     */
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {

        return true;
    }

}
