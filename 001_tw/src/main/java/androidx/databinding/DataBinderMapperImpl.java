/*
 * Registers the app's own binding mapper with the merged mapper when it is constructed.
 */
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new tw.mivetra.easyreader.DataBinderMapperImpl());
  }
}
