/*
 * Lists images from the external media store in a grid, groups them by the folder key returned
 * from getParentCatalog for an album popup, and returns a chosen path to the caller as an activity
 * result. onCreate reads the mode, cap and button label from the intent, then loadAllImages fills
 * catalogPhotos before initCatalogChoosePopup builds the album list, because CatalogAdapter copies
 * the map's keys only once. In single mode a photo tap adds its path to preViewPhotos and confirms
 * at once; in multi mode checkboxes grow or shrink that shared set up to count. Subclasses supply
 * image display, preview and the two error callbacks.
 */
package com.duowan.pad;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.pad.ui.YActivity;
import com.duowan.pad.ui.utils.ImageDisplayer;
import com.yy.androidlib.util.apache.FileUtils;
import com.yy.androidlib.util.logging.Logger;
import com.yy.androidlib.util.sdk.DimensionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 选择照片的activity，支持单选和多选，请使用EXTRA_TYPE指定选择类型
 */
public abstract class BasePickImageActivity extends YActivity implements View.OnClickListener {

    /**
     * Intent key for the confirm button's label, which updateSendButton also uses as the prefix of
     * the counted text.
     */
    public static final String EXTRA_CONFIRM = "confirmAction";

    /**
     * Result extra key under which onConfirm puts a single selected file path as a String.
     */
    public static final String SELECT_PHOTO = "selectPhoto";

    /**
     * Intent key for the selection mode; onCreate falls back to TYPE_MULTI when it is absent.
     */
    public static final String EXTRA_TYPE = "type";

    public static final int TYPE_MULTI = 0;

    public static final int TYPE_SINGLE = 1;

    /**
     * Intent key for the selection cap; it defaults to MAX_SELECT_NUMBER and larger values are
     * clamped down, e.g. 12 becomes 9.
     */
    public static final String EXTRA_COUNT = "count";

    private int type; //照相类型：单选多选

    /**
     * Cap on checked photos in multi mode, never above MAX_SELECT_NUMBER after onCreate; with 0 or
     * less every check is rejected, since size() >= count already holds.
     */
    private int count; //选择多少张照片

    private String confirmAction; //确定按钮名

    private SelectMultiPhotoAdapter gridAdapter;// 照片列表

    private View backgroundView;//背景

    private GridView photoGridView;// 照片显示列表

    private Button confirmButton; // 确认发送图片

    private LinearLayout catalogSelectButton; // 相册选择

    private TextView catalogTextView; // 显示当前相册名

    private PopupWindow catalogChoose; // 相册选择

    /**
     * Album key to images, newest first, plus an all-photos entry holding the full list; folders
     * that yield the same key share one entry.
     */
    private Map<String, ArrayList<ImageInfo>> catalogPhotos; // 所有的相册和照片

    /**
     * Selected paths, shared by the grid cells, onClick and onConfirm; a HashSet keeps no order
     * and ignores a repeated path.
     */
    private Set<CharSequence> preViewPhotos; // 即将发送的图片

    private View toolView;// 底部工具条

    private static final int MAX_SELECT_NUMBER = 9; // 最多选取多少张

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_photo);

        type = getIntent().getIntExtra(EXTRA_TYPE, TYPE_MULTI);//多选
        confirmAction = getIntent().getStringExtra(EXTRA_CONFIRM);
        count = getIntent().getIntExtra(EXTRA_COUNT, MAX_SELECT_NUMBER);
        backgroundView = findViewById(R.id.bg_select_photo);
        photoGridView = (GridView) findViewById(R.id.gv_select_photo);
        toolView = findViewById(R.id.rl_tool);
        confirmButton = (Button) findViewById(R.id.btn_select_photo_confirm);
        // Single mode confirms on the photo tap itself, so the button is hidden and gets no
        // listener.
        if (isSingleType()) {
            confirmButton.setVisibility(View.GONE);
        } else {
            confirmButton.setOnClickListener(this);
            confirmButton.setText(confirmAction);
        }
        catalogTextView = (TextView) findViewById(R.id.tv_catalog);
        catalogSelectButton = (LinearLayout) findViewById(R.id.ll_catalog);
        if (count > MAX_SELECT_NUMBER) {
            count = MAX_SELECT_NUMBER;
        }

        catalogSelectButton.setOnClickListener(this);
        // The map must exist before loadAllImages fills it and before CatalogAdapter copies its
        // keys.
        catalogPhotos = new HashMap<String, ArrayList<ImageInfo>>();
        // Building the adapter also creates preViewPhotos, so the set exists from here on.
        gridAdapter = new SelectMultiPhotoAdapter(this);
        photoGridView.setAdapter(gridAdapter);
        photoGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Image loading pauses during a fling and resumes once scrolling slows or stops;
                // the refresh then rebinds cells that were drawn while loading was paused.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    ImageDisplayer.instance().pause();
                } else {
                    ImageDisplayer.instance().resume();
                    gridAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Runs before initCatalogChoosePopup so the popup's adapter sees every album key; the grid
        // starts on the full list.
        gridAdapter.setData(loadAllImages());
        initCatalogChoosePopup();
        ImageDisplayer.defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_thumb_bg);
    }

    /**
     * Walks every row of the images table, highest _ID first, keeping rows whose DATA path decodes
     * as an image; each kept item goes into its album's list and into the returned list, so both
     * hold the same objects. On a null cursor the album button is disabled, catalogPhotos stays
     * empty and an empty list is returned.
     */
    private List<ImageInfo> loadAllImages() {
        ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();
        final Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                null, null, MediaStore.Images.Media._ID + " DESC");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                String id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                // A null path is skipped, and isImage drops files whose header does not decode to
                // positive dimensions.
                if (null != path && isImage(path)) {
                    ImageInfo imageInfo = new ImageInfo();
                    imageInfo.id = id;
                    imageInfo.path = path;
                    String parentCatalog = getParentCatalog(path);
                    if (catalogPhotos.containsKey(parentCatalog)) {
                        ArrayList<ImageInfo> temp = catalogPhotos.get(parentCatalog);
                        temp.add(imageInfo);
                    } else {
                        ArrayList<ImageInfo> temp = new ArrayList<ImageInfo>();
                        temp.add(imageInfo);
                        catalogPhotos.put(parentCatalog, temp);
                    }
                    images.add(imageInfo);
                }
            }
            // Put after the loop so the all-photos key maps to the very list the grid shows first.
            catalogPhotos.put(getString(R.string.all_photos), images);
            cursor.close();
        } else {
            catalogSelectButton.setEnabled(false);
        }
        return images;
    }

    private static final String[] imageFileExtensions = new String[]{".jpg", ".png", ".gif", ".jpeg"};

    /**
     * Decodes only the bounds, not the pixels; a path counts as an image when both reported
     * dimensions are positive. An empty path returns false without decoding, and an exception is
     * logged and also yields false.
     */
    private boolean isImage(String imageFile) {
        boolean result = false;
        if (!"".equals(imageFile)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.outHeight = 0;
            options.inJustDecodeBounds = true;

            try {
                BitmapFactory.decodeFile(imageFile, options);
                if (options.outWidth > 0 && options.outHeight > 0) {
                    result = true;
                } else {
                    result = false;
                }
            } catch (Exception e) {
                Logger.verbose("YYImageUtils", "%d isn't image file", imageFile);
            }
        }
        return result;
    }

    /**
     * Derives the album key from the file's directory through FileUtils; loadAllImages groups by
     * whatever string this returns.
     */
    private String getParentCatalog(String filePath) {
        String parentPath = FileUtils.getDirOfFilePath(filePath);
        return FileUtils.getFileName(parentPath);
    }

    /**
     * Copies the selected paths to strings but puts only results.get(0), the first one the HashSet
     * iteration yields; an empty set would make that get throw, so callers add or check a
     * selection first, as onClick and the single-mode tap do.
     */
    private void onConfirm() {
        Intent data = new Intent();
        ArrayList<String> results = new ArrayList<String>();
        for (CharSequence path : preViewPhotos) {
            results.add(path.toString());
        }
        data.putExtra(SELECT_PHOTO, results.get(0));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Confirm needs a non-empty selection and mounted external storage; with no storage the
        // subclass is told through onSdCardUnFound, with no selection nothing happens.
        if (v.getId() == R.id.btn_select_photo_confirm && preViewPhotos != null && !preViewPhotos.isEmpty()) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                onConfirm();
            } else {
                onSdCardUnFound();
            }
        }

        // Opens the album popup and shows the background view, which the popup's dismiss listener
        // hides again.
        if (v.getId() == R.id.ll_catalog) {
            if (!catalogChoose.isShowing()) {
                showCatalogChoosePopup();
                backgroundView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * One media-store row: its _ID as text and its file path, which selection, display and results
     * all use.
     */
    private class ImageInfo {
        String id;
        String path;
    }

    /**
     * 初始化相册
     */
    private void initCatalogChoosePopup() {
        // Must run after loadAllImages, because the CatalogAdapter built here snapshots the album
        // keys and later changes to catalogPhotos are not listed.
        ListView catalogList = (ListView) LayoutInflater.from(this).inflate(R.layout.layout_photo_list, null);
        catalogList.setPadding(20, 10, 20, 0);
        // Album order follows HashMap key order, so the all-photos entry has no fixed position in
        // the list.
        final CatalogAdapter catalogAdapter = new CatalogAdapter();
        catalogList.setAdapter(catalogAdapter);
        catalogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                // Choosing an album swaps the grid's list; selections survive because
                // preViewPhotos is keyed by path, not position.
                final String catalog = catalogAdapter.getItem(index);
                gridAdapter.setData(catalogPhotos.get(catalog));
                catalogTextView.setText(catalog);
                if (catalogChoose != null) {
                    catalogChoose.dismiss();
                }

            }
        });

        // Built only once; an empty BitmapDrawable background together with outside touch lets a
        // tap outside the popup dismiss it.
        if (catalogChoose == null) {
            catalogChoose = new PopupWindow(catalogList);
            catalogChoose.setBackgroundDrawable(new BitmapDrawable());
            catalogChoose.setOutsideTouchable(true);
            catalogChoose.setFocusable(true);
            catalogChoose.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    backgroundView.setVisibility(View.GONE);
                }
            });
        }
    }

    private boolean isSingleType() {
        return type == TYPE_SINGLE ? true : false;
    }

    /**
     * 显示相册
     */
    private void showCatalogChoosePopup() {
        // Height is the grid height minus 200 px at full width, and the top edge sits one popup
        // height above the tool bar so its bottom meets the bar: a bar at y 1000 with a 900 px
        // grid gives height 700 and top y 300.
        if (catalogChoose != null && !catalogChoose.isShowing()) {
            catalogChoose.setHeight(photoGridView.getHeight() - 200);
            catalogChoose.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
            int[] location = new int[2];
            toolView.getLocationOnScreen(location);
            // 弹出框显示在工具条上方
            catalogChoose.showAtLocation(toolView, Gravity.NO_GRAVITY, location[0],
                    location[1] - catalogChoose.getHeight());
        }
    }

    /**
     * Grid adapter over the current album list; it serves both modes, choosing click behaviour per
     * cell through isSingleType.
     */
    private class SelectMultiPhotoAdapter extends BaseAdapter {

        private final int IMAGE_WIDTH;

        private Context mContext;

        private List<ImageInfo> images;

        public SelectMultiPhotoAdapter(Context context) {
            mContext = context;
            // Three cells per row: each side is a third of the screen width less 10 px, e.g. 1080
            // px gives 350.
            IMAGE_WIDTH = DimensionUtil.getScreenWidth(context) / 3 - 10;
            preViewPhotos = new HashSet<CharSequence>();
        }

        /**
         * Keeps the given list reference without copying; null shows zero cells through getCount.
         */
        public void setData(List<ImageInfo> images) {
            this.images = images;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return images == null ? 0 : images.size();
        }

        @Override
        public ImageInfo getItem(int i) {
            return images.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            GridViewHolder gridViewHolder;
            if (convertView == null) {
                gridViewHolder = new GridViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_select_photo, null);
                gridViewHolder.photo = (ImageView) convertView.findViewById(R.id.iv_photo);
                gridViewHolder.background = convertView.findViewById(R.id.bg_photo);
                gridViewHolder.select = (CheckBox) convertView.findViewById(R.id.cb_photo);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridViewHolder.photo
                        .getLayoutParams();
                layoutParams.width = IMAGE_WIDTH;
                layoutParams.height = IMAGE_WIDTH;
                gridViewHolder.photo.setLayoutParams(layoutParams);
                layoutParams = (RelativeLayout.LayoutParams) gridViewHolder.background.getLayoutParams();
                layoutParams.width = IMAGE_WIDTH;
                layoutParams.height = IMAGE_WIDTH;
                gridViewHolder.background.setLayoutParams(layoutParams);
                convertView.setTag(gridViewHolder);
            } else {
                gridViewHolder = (GridViewHolder) convertView.getTag();
            }
            final GridViewHolder holder = gridViewHolder;
            // The listener captures position, so it is replaced on each bind; single mode confirms
            // with this path at once, multi mode passes every path of the current album and the
            // tapped index to onPhotoClick.
            gridViewHolder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isSingleType()) {
                        preViewPhotos.add(getItem(position).path);
                        onConfirm();
                    } else {
                        //多选   进入预览
                        ArrayList<CharSequence> preView = new ArrayList<CharSequence>();
                        for (ImageInfo info : images) {
                            preView.add(info.path);
                        }
                        onPhotoClick(preView, position);
                    }
                }
            });

            if (isSingleType()) {
                gridViewHolder.select.setVisibility(View.GONE);
            } else {
                gridViewHolder.select.setVisibility(View.VISIBLE);
                // Checking past the cap undoes the check and reports count: with count 9 and nine
                // chosen, the tenth check is reverted. Unchecking removes the path, and the button
                // text is refreshed either way.
                holder.select.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean isChecked = holder.select.isChecked();
                        if (isChecked) {
                            if (preViewPhotos.size() >= count) {
                                holder.select.setChecked(false);
                                onPhotosSelectedOutOfCount(count);
                            } else {
                                preViewPhotos.add(getItem(position).path);
                                holder.background.setVisibility(View.VISIBLE);
                            }
                        } else {
                            preViewPhotos.remove(getItem(position).path);
                            holder.background.setVisibility(View.GONE);
                        }
                        updateSendButton(preViewPhotos.size());
                    }
                });

                // Restores checkbox and overlay from the set, since a recycled view may still
                // carry another photo's state.
                if (preViewPhotos.contains(getItem(position).path)) {
                    gridViewHolder.select.setChecked(true);
                    gridViewHolder.background.setVisibility(View.VISIBLE);
                } else {
                    gridViewHolder.select.setChecked(false);
                    gridViewHolder.background.setVisibility(View.GONE);
                }
            }

            displayImage(images.get(position).path, gridViewHolder.photo, IMAGE_WIDTH, IMAGE_WIDTH);

            return convertView;
        }
    }

    /**
     * Multi-mode tap hook, empty here, so a photo tap does nothing unless a subclass overrides it;
     * list holds the album's paths in grid order and position indexes into it.
     */
    protected void onPhotoClick(List<CharSequence> list, int position) {

    }

    public static class GridViewHolder {
        ImageView photo;
        View background;
        CheckBox select;
    }

    /**
     * 显示图片
     */
    protected abstract void displayImage(String pathOrUrl, ImageView imageView, int width, int height);

    /**
     * 显示目录选择
     */
    private class CatalogAdapter extends BaseAdapter {

        /**
         * Key snapshot from construction; the popup lists only albums present at that moment.
         */
        private List<String> catalogs = new ArrayList<String>();
        /**
         * Cover thumbnail side for album rows, 100 dp converted to pixels.
         */
        private int IMAGE_WIDTH = DimensionUtil.dipToPx(BasePickImageActivity.this, 100);

        public CatalogAdapter() {
            catalogs.addAll(catalogPhotos.keySet());
        }

        @Override
        public int getCount() {
            return catalogs.size();
        }

        @Override
        public String getItem(int i) {
            return catalogs.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            CatalogViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new CatalogViewHolder();
                convertView = LayoutInflater.from(BasePickImageActivity.this).inflate(R.layout.item_photo_catalog,
                        null);
                viewHolder.firstPhotoInCatalog = (ImageView) convertView.findViewById(R.id.iv_photo);
                viewHolder.catalog = (TextView) convertView.findViewById(R.id.tv_catalog);
                viewHolder.photoNumber = (TextView) convertView.findViewById(R.id.tv_number);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CatalogViewHolder) convertView.getTag();
            }

            // Each key came from catalogPhotos, so its list exists; the row shows its size.
            viewHolder.photoNumber.setText(getString(R.string.catalog_photo_number, catalogPhotos.get(getItem(i))
                    .size()));
            List<ImageInfo> list = catalogPhotos.get(getItem(i));
            // The first entry, the highest _ID in that album, serves as the cover.
            if (list != null && list.size() > 0) {
                displayImage(list.get(0).path, viewHolder.firstPhotoInCatalog, IMAGE_WIDTH, IMAGE_WIDTH);
            }
            viewHolder.catalog.setText(getItem(i));
            return convertView;
        }
    }

    private static class CatalogViewHolder {
        ImageView firstPhotoInCatalog;
        TextView catalog;
        TextView photoNumber;
    }

    /**
     * 更新确认按钮
     *
     * @param count 当前选中的数量
     */
    public void updateSendButton(int count) {
        // With a positive count the label gains the number in brackets, e.g. a label of Send and 3
        // gives Send(3), and the button is enabled; at 0 the plain label returns and the button is
        // disabled.
        if (count > 0) {
            confirmButton.setBackgroundResource(R.drawable.send_photos_able);
            confirmButton.setText(String.format("%s(%d)", confirmAction, count));
            confirmButton.setTextColor(getResources().getColor(R.color.white));
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setBackgroundResource(R.drawable.send_photos_unable);
            confirmButton.setText(confirmAction);
            confirmButton.setTextColor(getResources().getColor(R.color.text_grey));
            confirmButton.setEnabled(false);
        }
    }

    /**
     * 在未找到SDCARD的情况下会调用
     */
    protected abstract void onSdCardUnFound();

    /**
     * 选择图片超过了可选数量，这时候会调用
     *
     * @param maxCount 设定的最大可选数目
     */
    protected abstract void onPhotosSelectedOutOfCount(int maxCount);
}
