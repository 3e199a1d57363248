package com.mivorio.dev230101.app214458;

/**
 * Delete callback used by mergeAndDelete; it keeps the service and the path of the deleted file.
 */
final class MergeDeleteCallback implements DeleteFileTask.DeleteCallback
{
    MergeDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }


    final AudioCacheService service;
    final String path;

    @Override
    public final void onDeleteResult(boolean success)
    {
        // the result of deleting a merged cache file is ignored
    }
}
