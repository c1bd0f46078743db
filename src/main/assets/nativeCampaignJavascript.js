// The native campaign's script: which video to show in a location.
// A video fits when it names the location in its "locations", is on the disk and its app is not installed;
// of those, the one shown the fewest times. Nothing fits: no "show".
function getVideoId(data) {
    var best = null;
    for (var i = 0; i < data.content.length; i++) {
        var video = data.content[i];
        if ((video.locations || []).indexOf(data.locationName) >= 0 && video.existsOnDisk && !video.isInstalled
                && (best === null || video.display < best.display)) {
            best = video;
        }
    }
    return best === null ? {} : {"show": true, "videoId": best.videoId};
}
