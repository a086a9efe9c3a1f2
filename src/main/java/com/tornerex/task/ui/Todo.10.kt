package com.tornerex.task.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Round badge showing the assignee's initial on the name's label color.
@Composable fun Avatar(name:String,size:Dp=18.dp)=Box(Modifier.size(size).background(labelColor(name),CircleShape).semantics{contentDescription="Assigned to $name"},Alignment.Center){Text(name.trim().take(1).uppercase(),style=MaterialTheme.typography.labelSmall,color=Color.White)}
