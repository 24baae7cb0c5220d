package com.selrodor.cuelightshow;

/*CAMERA TYPES*/
public enum CameraLayoutType {BOTH,PHOTO_ONLY,VIDEO_ONLY};
