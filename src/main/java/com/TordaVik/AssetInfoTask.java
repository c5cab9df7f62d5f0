package com.TordaVik;

/** SKELETON (contract): reads the tags of an asset; execute(AssetFileDescriptor). */
public class AssetInfoTask extends TrackInfoTask {
    public AssetInfoTask(Listener listener) { super(listener); }

    @Override
    protected Object doInBackground(Object... params) { return null; }
}
