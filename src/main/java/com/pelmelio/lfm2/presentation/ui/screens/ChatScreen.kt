package com.pelmelio.lfm2.presentation.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.pelmelio.lfm2.R
import com.pelmelio.lfm2.data.local.preferences.LayoutDensity
import com.pelmelio.lfm2.domain.models.ChatMessage
import com.pelmelio.lfm2.domain.models.MessageRole
import com.pelmelio.lfm2.presentation.ui.components.MarkdownText
import com.pelmelio.lfm2.presentation.viewmodel.ChatViewModel
import com.pelmelio.lfm2.presentation.viewmodel.SettingsViewModel
import com.pelmelio.lfm2.util.LocalizedFormatter

import java.util.Locale

/**
 * Chat for the task chosen on the router screen: the messages, quick prompts and the input row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    settingsViewModel: SettingsViewModel,
    chatViewModel: ChatViewModel,
    onNavigateToSettings: () -> Unit
) {
    val messages by chatViewModel.messages.collectAsState()
    val isGenerating by chatViewModel.isGenerating.collectAsState()
    val quickPrompts by settingsViewModel.quickPrompts.collectAsState()
    val layoutDensity by settingsViewModel.layoutDensity.collectAsState()
    val autoScroll by settingsViewModel.autoScroll.collectAsState()
    val localeTag by settingsViewModel.locale.collectAsState()
    // A null preference means the system default.
    val locale = localeTag?.let { Locale.forLanguageTag(it) } ?: Locale.getDefault()

    // Saved with the back stack entry, so returning from settings keeps the session and the draft.
    val sessionId = rememberSaveable { System.currentTimeMillis() }
    // The field keeps its selection, so a chip can put the cursor after the prompt it sets.
    var text by rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue()) }
    val listState = rememberLazyListState()

    // Streaming replaces the last message on every token, so this also follows a growing reply.
    LaunchedEffect(messages) {
        if (autoScroll && messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = {
                    TextButton(onClick = onNavigateToSettings) { Text(stringResource(R.string.settings_title)) }
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth().testTag("message_list"),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(
                    if (layoutDensity == LayoutDensity.COMPACT) 4.dp else 12.dp
                )
            ) {
                items(messages) { message -> MessageItem(message, locale) }
            }
            if (isGenerating) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // A chip only fills the field; the user still sends it.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                quickPrompts.forEach { prompt ->
                    AssistChip(onClick = { text = TextFieldValue(prompt, TextRange(prompt.length)) }, label = { Text(prompt) })
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.weight(1f).testTag("message_input"),
                    placeholder = { Text(stringResource(R.string.chat_input_hint)) }
                )
                Button(
                    onClick = {
                        chatViewModel.sendMessage(text.text.trim(), sessionId)
                        text = TextFieldValue()
                    },
                    enabled = text.text.isNotBlank() && !isGenerating,
                    modifier = Modifier.padding(start = 8.dp).testTag("send_button")
                ) {
                    Text(stringResource(R.string.chat_send))
                }
            }
        }
    }
}

/**
 * One message with its time. User turns sit at the end side; assistant turns at the start side,
 * rendered as markdown, with any thinking shown above the answer.
 */
@Composable
private fun MessageItem(message: ChatMessage, locale: Locale) {
    val isUser = message.role == MessageRole.USER
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = if (isUser) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(0.85f),
            colors = CardDefaults.cardColors(
                containerColor = if (isUser) {
                    MaterialTheme.colorScheme.primaryContainer
                } else {
                    MaterialTheme.colorScheme.surfaceVariant
                }
            )
        ) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    stringResource(if (isUser) R.string.chat_role_user else R.string.chat_role_assistant),
                    style = MaterialTheme.typography.labelMedium
                )
                if (isUser) {
                    Text(message.content)
                } else {
                    if (message.thinking.isNotEmpty()) {
                        Text(stringResource(R.string.chat_thinking), style = MaterialTheme.typography.labelSmall)
                        Text(message.thinking, style = MaterialTheme.typography.bodySmall, fontStyle = FontStyle.Italic)
                    }
                    MarkdownText(message.content)
                }
                Text(
                    LocalizedFormatter.formatTimestamp(message.timestamp, locale),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
