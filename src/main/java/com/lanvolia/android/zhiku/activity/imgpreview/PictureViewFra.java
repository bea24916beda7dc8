/*
 * Hosts the PicGallery that pages through the photos. The activity calls setPaths and setViews,
 * then adds the fragment; onViewCreated wires the gallery, adapter and selection listener and
 * starts a loader built by PictureLoader on the same list. When loading finishes, the adapter gets
 * the list and the gallery jumps to the start index. Each selection posts its position to handler,
 * which updates the position label and the send box, and a double tap switches the shown image
 * between minimum and maximum zoom.
 */
package com.lanvolia.android.zhiku.activity.imgpreview;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.PhotoBean;

import java.util.List;

public class PictureViewFra extends Fragment implements
		LoaderManager.LoaderCallbacks<List<String>> {

	private static final String TAG = "PictureViewFra";
	private PicGallery gallery;
	private GalleryAdapter mAdapter;
	private boolean mTweetShow = false;
	List<PhotoBean> mPhotos = null;
	private int mSelectIndex = 0;
	
	private TextView mPicIndex;
	private CheckBox mChooseCb;
	private CheckBox mChooseRes;
	
	/**
	 * Photo count captured in onViewCreated for the selection toast; handler reads mPhotos.size()
	 * directly instead.
	 */
	int len = 0;
	
	public void setPaths(List<PhotoBean> photos, int selectIndex){
		mPhotos = photos;
		mSelectIndex = selectIndex;
	}
	
	public void setViews(TextView picIndex, CheckBox checkBox, CheckBox checkRes){
		mPicIndex = picIndex;
		mChooseCb = checkBox;
		mChooseRes = checkRes;
	}
	
	public GalleryAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.picture_view, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		gallery = (PicGallery) view.findViewById(R.id.pic_gallery);
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
		gallery.setDetector(new GestureDetector(getActivity(),
				new MySimpleGesture()));
		mAdapter = new GalleryAdapter(getActivity());
		gallery.setAdapter(mAdapter);
		// mPhotos must already be set through setPaths, or this throws.
		len = mPhotos.size();
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Shows the position 1-based, e.g. 3/5 for position 2 of 5 photos.
				Toast.makeText(getActivity(), (position + 1) + "/" + len, Toast.LENGTH_SHORT).show();
				handler.sendEmptyMessage(position);
				// When the value changes, this fires the activity's checked listener, which writes
				// the same flag back and recomputes the size total.
				mChooseCb.setChecked(mPhotos.get(position).isSelect());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		// The loader's result list is unused; its completion only triggers handing mPhotos to the
		// adapter.
		getLoaderManager().initLoader(0, savedInstanceState, this);
	}

	@Override
	public Loader<List<String>> onCreateLoader(int id, Bundle args) {
		return new PictureLoader(getActivity(), mPhotos);
	}

	/**
	 * Valid only after onViewCreated, since gallery is null before that.
	 */
	public int getPos() {
		return gallery.getSelectedItemPosition();
	}

	@Override
	public void onLoadFinished(Loader<List<String>> loader, List<String> data) {
		Log.i("onLoadFinished", "onLoadFinished");
		// setData comes first so the adapter has items when the gallery moves to the start index.
		mAdapter.setData(mPhotos, mSelectIndex);
		gallery.setSelection(mSelectIndex);
	}

	@Override
	public void onLoaderReset(Loader<List<String>> loader) {
		Log.i("onLoadFinished", "onLoadFinished");
		// Clearing the list drops getCount to zero, so the gallery shows nothing.
		mAdapter.setData(null, mSelectIndex);
	}

	private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener {

		public boolean onDoubleTap(MotionEvent e) {
			View view;
			view = gallery.getSelectedView();
			if (view instanceof MyImageView) {
				MyImageView imageView = ((MyImageView) view);
				// Above minimum zoom the image returns to minimum; at or below it, the image zooms
				// to maximum.
				if (imageView.getScale() > imageView.getMiniZoom()) {
					imageView.zoomTo(imageView.getMiniZoom());
				} else {
					imageView.zoomTo(imageView.getMaxZoom());
				}
			}
			return true;
		}

		/**
		 * Claims single taps without acting, so they do nothing.
		 */
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return true;
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// msg.what carries the position; position 2 of 5 photos shows 3/5.
			mPicIndex.setText((msg.what + 1) + "/" + mPhotos.size());
			mChooseCb.setChecked(mPhotos.get(msg.what).isSelect());
			super.handleMessage(msg);
		}
	};
}
