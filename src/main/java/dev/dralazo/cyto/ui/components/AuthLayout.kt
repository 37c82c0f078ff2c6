/*
 * Builds the shared pieces of the sign-in screens in Compose: a screen frame, a heading, a field
 * wrapper with label, help and error texts, a code input, a back bar, a link and a footer.
 * AuthScreen places an optional bar above a padded, weighted content column, and the other pieces
 * sit inside that column, each keeping its own inner spacing. No function holds state: values and
 * callbacks come from the caller, who must pass changed values back in for a field to update.
 */
package dev.dralazo.cyto.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import dev.dralazo.cyto.core.SignInCode
import dev.dralazo.cyto.ui.theme.CytoSizes
import dev.dralazo.cyto.ui.theme.CytoSpacing
import dev.dralazo.cyto.ui.theme.CytoTheme

/** Высота верхней полосы с кнопкой «назад». */
private val APP_BAR_HEIGHT = 56.dp

/**
 * Экран аутентификации: full-screen-колонка с gutter [CytoSizes.screenGutter];
 * опциональная полоса сверху ([appBar]), затем блок контента.
 * Без [appBar] верхний отступ контента больше.
 */
@Composable
fun AuthScreen(
    appBar: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The outer column fills the screen, so the inner column's weight can take all the height left
    // after the bar.
    Column(modifier = Modifier.fillMaxSize()) {
        // When appBar is null nothing is drawn here, and the top padding below switches from
        // space4 to space7 to make up for the missing bar.
        appBar?.invoke()
        // weight(1f) stretches this column to the remaining height, and blocks are separated by
        // space5, so callers need not add their own gaps between them.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(
                        start = CytoSizes.screenGutter,
                        top = if (appBar == null) CytoSpacing.space7 else CytoSpacing.space4,
                        end = CytoSizes.screenGutter,
                        bottom = CytoSpacing.space5,
                    ),
            verticalArrangement = Arrangement.spacedBy(CytoSpacing.space5),
        ) {
            // This runs in ColumnScope, so caller content can use weight or align against this
            // column.
            content()
        }
    }
}

/** Заголовок + лид-фраза auth-экрана. */
@Composable
fun AuthHeading(
    title: String,
    lead: String,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(CytoSpacing.space2),
    ) {
        // Title and lead are separated by space2, a tighter gap than the space5 between screen
        // blocks.
        Text(
            text = title,
            style = MaterialTheme.typography.headlineLarge,
        )
        Text(
            text = lead,
            style = MaterialTheme.typography.bodyLarge,
            color = CytoTheme.colors.textBody,
        )
    }
}

/** Обёртка одного поля (label/input/help/error в auth): колонка с зазором 6 dp. */
@Composable
fun AuthField(
    content: @Composable ColumnScope.() -> Unit,
) {
    // The 6 dp gap falls between label, input, help and error; the caller decides which of them to
    // include and in what order.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

/** Верхняя строка auth-экрана с кнопкой «назад»; `onBack` — колбэк шага/страницы. */
@Composable
fun AuthBackBar(
    onBack: () -> Unit,
) {
    // The fixed APP_BAR_HEIGHT puts the content below at the same offset on every screen with a
    // back bar, and the small horizontal padding keeps the button near the edge.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier =
            Modifier
                .fillMaxWidth()
                .height(APP_BAR_HEIGHT)
                .padding(horizontal = CytoSpacing.space1),
    ) {
        TextButton(onClick = onBack) {
            Text(text = "Назад")
        }
    }
}

/** Поле кода из письма: цифровая клавиатура, в [onValueChange] уходят только цифры, не больше шести. */
@Composable
fun CodeField(
    value: String,
    onValueChange: (String) -> Unit,
    isError: Boolean,
    enabled: Boolean,
) {
    // The field is controlled: it shows only value, so typed text appears only after the caller
    // stores the filtered string handed to onValueChange.
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(SignInCode.digitsOf(it)) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        enabled = enabled,
        isError = isError,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
    )
}

/** Лейбл под-поля auth-экрана. */
@Composable
fun FieldLabel(
    text: String,
) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleSmall,
    )
}

/** Help-текст под-поля. */
@Composable
fun FieldHelp(
    text: String,
) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = CytoTheme.colors.textMuted,
    )
}

/** Текст ошибки под-поля. */
@Composable
fun FieldError(
    text: String,
) {
    // The Material error color matches the red outline that isError gives to fields.
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.error,
    )
}

/**
 * Текстовая ссылка-действие auth-экрана (подчёркнутый текст без отступов).
 * [enabled]=false рисует выключенную ссылку.
 */
@Composable
fun AuthLink(
    label: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Zero content padding lines the link text up with the text around it instead of insetting it
    // like a regular button; when disabled, TextButton ignores clicks.
    TextButton(
        onClick = onClick,
        enabled = enabled,
        contentPadding = PaddingValues(0.dp),
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelLarge,
            textDecoration = TextDecoration.Underline,
        )
    }
}

/** Приглушённая подпись-футер auth-экрана, по центру. */
@Composable
fun AuthFoot(
    text: String,
) {
    // fillMaxWidth lets TextAlign.Center center the text across the whole column rather than
    // within the text's own width.
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = CytoTheme.colors.textMuted,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
}
