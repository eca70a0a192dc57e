#!/usr/bin/env bash
# Generates the stub server's media (committed; run again only to change them). Needs ffmpeg 5.x
# (Debian 12: apt-get install ffmpeg). Everything is synthetic (lavfi test patterns and tones).
#   stream/: a 6 s clear DASH stream (and HLS over the same fMP4 segments): H.264 160x90 and
#            320x180 video, AAC mono audio, 2 s segments, plus an English WebVTT text track;
#            sprite-1.png: 3x2 keyframe thumbnails of 96x54 px, one a second (t = 0..5 s).
#   ad.mp4:  a 2 s 160x90 H.264/AAC ad.
set -euo pipefail
cd "$(dirname "$0")"
rm -rf stream && mkdir stream
ffmpeg -loglevel error -f lavfi -i testsrc2=size=320x180:rate=25:duration=6 \
  -f lavfi -i sine=frequency=440:sample_rate=44100:duration=6 \
  -map 0:v -map 0:v -map 1:a -c:v libx264 -preset veryslow -profile:v main -pix_fmt yuv420p \
  -g 50 -keyint_min 50 -sc_threshold 0 -s:v:0 160x90 -b:v:0 40k -s:v:1 320x180 -b:v:1 90k \
  -c:a aac -b:a 24k -ac 1 -f dash -seg_duration 2 -use_template 1 -use_timeline 0 \
  -adaptation_sets "id=0,streams=v id=1,streams=a" -hls_playlist 1 \
  -init_seg_name 'init-$RepresentationID$.m4s' -media_seg_name 'seg-$RepresentationID$-$Number$.m4s' \
  stream/manifest.mpd
sed -i '/^#EXT-X-PROGRAM-DATE-TIME/d' stream/media_*.m3u8
printf 'WEBVTT\n\n00:00:00.000 --> 00:00:02.000\nFirst subtitle\n\n00:00:02.000 --> 00:00:04.000\nSecond subtitle\n\n00:00:04.000 --> 00:00:06.000\nThird subtitle\n' > stream/subs-en.vtt
# The text track: a side-loaded WebVTT file in the MPD, a subtitles rendition in the HLS master.
sed -i 's#^\t</Period>#\t\t<AdaptationSet id="2" contentType="text" mimeType="text/vtt" lang="en">\n\t\t\t<Representation id="3" bandwidth="256"><BaseURL>subs-en.vtt</BaseURL></Representation>\n\t\t</AdaptationSet>\n&#' stream/manifest.mpd
printf '#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:6.0,\nsubs-en.vtt\n#EXT-X-ENDLIST\n' > stream/subs-en.m3u8
sed -i -e 's/^#EXT-X-STREAM-INF:.*/&,SUBTITLES="subs"/' \
  -e '/^#EXT-X-VERSION/a #EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID="subs",NAME="English",LANGUAGE="en",DEFAULT=YES,AUTOSELECT=YES,URI="subs-en.m3u8"' \
  stream/master.m3u8
ffmpeg -loglevel error -y -f lavfi -i testsrc2=size=320x180:rate=25:duration=6 \
  -vf "select='not(mod(n\,25))',scale=96:54,tile=3x2" -frames:v 1 stream/sprite-1.png
ffmpeg -loglevel error -y -f lavfi -i smptebars=size=160x90:rate=25:duration=2 \
  -f lavfi -i sine=frequency=880:sample_rate=44100:duration=2 -c:v libx264 -preset veryslow \
  -pix_fmt yuv420p -b:v 40k -c:a aac -b:a 24k -ac 1 -movflags +faststart ad.mp4
