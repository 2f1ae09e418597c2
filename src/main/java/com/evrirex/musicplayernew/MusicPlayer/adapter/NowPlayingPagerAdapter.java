package com.evrirex.musicplayernew.MusicPlayer.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.evrirex.musicplayernew.MusicPlayer.main.PlaybackActivity;
import com.evrirex.musicplayernew.MusicPlayer.util.MediaUtils;
import com.evrirex.musicplayernew.R;

/**
 * Pager with one album-art page per song in PlaybackActivity.queueItems.
 */
public class NowPlayingPagerAdapter extends FragmentStatePagerAdapter {

    public NowPlayingPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    // Always report the item as changed so pages are recreated.
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        return ArtFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        // Zero pages while PlaybackActivity.queueItems is null.
        return PlaybackActivity.queueItems == null ? 0 : PlaybackActivity.queueItems.size();
    }

    public static class ArtFragment extends Fragment {

        int songIndex;

        /**
         * The page position travels in the arguments as "song_index".
         */
        static ArtFragment newInstance(int position) {
            ArtFragment f = new ArtFragment();
            Bundle b = new Bundle();
            b.putInt("song_index", position);
            f.setArguments(b);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Falls back to index 1 when there are no arguments.
            songIndex = getArguments() != null ? getArguments().getInt("song_index") : 1;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_art_player, container, false);

            ImageView iv = (ImageView) v.findViewById(R.id.imgPagerAlbumArt);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Reads PlaybackActivity.queueItems at songIndex when the view is built, so the list must still
            // hold that index. The art is keyed by the song's album id.
            Glide.with(getActivity())
                    .load(MediaUtils.getAlbumArtUri(PlaybackActivity.queueItems.get(songIndex).getAlbumId()))
                    .centerCrop()
                    .crossFade()
                    .placeholder(R.drawable.default_artoo)
                    .into(iv);

            return v;
        }
    }
}
