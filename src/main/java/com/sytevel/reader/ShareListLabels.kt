/*
 * Supplies the share-list dialog's three button labels as RowScope extensions, usable only inside
 * a row such as a button's content. Only the cancel label is localized.
 */
package com.sytevel.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.sytevel.reader.i18n.LocalYataStrings

// Labels of the share-list dialog's buttons.
@Composable
internal fun RowScope.shareFileButtonLabel() = Text("Share as .yata file")

@Composable
internal fun RowScope.shareTextButtonLabel() = Text("Share as text code")

@Composable
internal fun RowScope.shareCancelLabel() = Text(LocalYataStrings.current.cancel)
