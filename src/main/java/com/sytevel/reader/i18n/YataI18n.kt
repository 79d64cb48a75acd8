/*
 * Chooses one of three fixed text bundles for the interface and exposes the chosen bundle to
 * Compose. getStrings first reduces the requested code to "pt", "es" or anything else, working out
 * "auto" from the device's default locale. It then returns the matching top-level bundle, with
 * English as the answer for anything it does not recognise. The three bundles are built once, when
 * this file's top-level values are first initialised, and getStrings returns those same objects
 * rather than building new ones. LocalYataStrings carries a bundle down the composition tree and
 * falls back to English wherever no provider has set one.
 */
package com.sytevel.reader.i18n

import androidx.compose.runtime.compositionLocalOf
import java.util.Locale

/** Returns the [YataStrings] bundle for the given [langCode] (e.g. "auto", "en", "pt"). */
object YataI18n {
    /**
     * Works in two separate steps: normalise the code, then pick a bundle. Traces: "AUTO" on a
     * device whose default language is "pt" gives "pt" and PortugueseStrings. "ES" gives "es" and
     * SpanishStrings. "fr" or "" gives EnglishStrings. The codes it recognises are the lowercase
     * code values of AppLanguage, so an entry's code can be passed straight in, and
     * AppLanguage.AUTO's "auto" takes the locale branch. There is no failure path: every input
     * ends in one of the three bundles.
     */
    fun getStrings(langCode: String): YataStrings {
        // The "auto" test ignores case, so "auto", "Auto" and "AUTO" all take the locale branch.
        // It is the only value that consults the device. Every other input, including an empty
        // string, skips the locale lookup and is used as the code directly.
        val code = if (langCode.equals("auto", ignoreCase = true)) {
            // Locale.getDefault() is read on every call rather than stored, so the result follows
            // whatever default locale is current at that moment. Only the language part is used
            // and the country is dropped, so pt-BR and pt-PT both give "pt", and es-MX and es-ES
            // both give "es". Lowercasing keeps the prefix tests below independent of how the
            // language code is cased.
            val sys = Locale.getDefault().language.lowercase()
            // Only Portuguese and Spanish get their own branch. Every other system language, such
            // as "fr" or "ja", becomes "en", so English is the bundle for any device language that
            // has no translation here.
            when {
                // Branches run top to bottom and the first true one wins; the "pt" and "es"
                // prefixes exclude each other, so their order does not change the result.
                // startsWith is used rather than equality, so any language value that begins with
                // "pt" also lands here.
                sys.startsWith("pt") -> "pt"
                // Spanish follows the same prefix rule as Portuguese: any default language
                // starting with "es", such as "es" from an es-AR device, maps to the Spanish
                // bundle. Adding a further translation needs a branch here and another in the when
                // that returns the bundle, because the two steps are separate.
                sys.startsWith("es") -> "es"
                else -> "en" // fallback if unknown system language
            }
        } else {
            // An explicitly chosen code is only lowercased, so "PT" becomes "pt" and "Es" becomes
            // "es". It is neither trimmed nor cut at a region suffix. As a result, " pt" and
            // "pt-BR" stay as they are and fall through to English in the next step, unlike the
            // auto branch, which works from the bare language and matches by prefix.
            langCode.lowercase()
        }
        
        // Matches are exact here: only "pt" and "es" pick a translation. "en", an empty string or
        // any other text reaches the else branch and returns EnglishStrings. So an unrecognised
        // code shows English rather than throwing, and a language added to AppLanguage also shows
        // English until it gets a branch here.
        return when (code) {
            "pt" -> PortugueseStrings
            "es" -> SpanishStrings
            else -> EnglishStrings
        }
    }
}

// Arguments are passed in YataStrings constructor order.
val EnglishStrings = YataStrings(
    // General UI & Auth
    "YATA READER",
    "Offline Manga & Manhua Sync",
    "Email Address",
    "Password (min 8 chars)",
    "6-Digit Email Verification Code",
    "Sign In",
    "Create Account",
    "Verify & Sign In",
    "Don't have an account? Sign up",
    "Already have an account? Sign in",
    "Resend Code",
    "Please enter the 6-digit verification code sent to your email.",

    // Dashboard Tabs & Headers
    "Library",
    "Settings",
    "Support",
    "Offline Library · Wi-Fi Only",
    "Offline Library · All Networks",
    "Back",
    "Close",
    "Cancel",
    "Save",
    "Error",

    // Empty Library
    "Your Offline Library is Empty",
    "Find a series on any site below, copy its URL, and add it here to read offline anywhere!",
    "Add Series",
    "Add Series from URL",
    "Top Recommended Sources",
    "Tap to copy URL & explore series",
    "Copied: %s",

    // Filter & Sort
    "All",
    "🎨 Manga",
    "📖 Novels",
    "Recently Added",
    "Alphabetical",
    "Most Chapters",
    "Unread First",

    // Banners
    "14-Day Pro Trial • %d days remaining",
    "Upgrade",
    "%d Offline",
    "Read: %d / %d chapters",

    // Series Card Details
    "%d unread",
    "📖 Novel",
    "🎨 Manga",
    "%d chapters",
    "Start Ch. %s",
    "Sync Now",
    "Delete Series",

    // Sync Messages
    "Checking for new chapters...",
    "Found %d new chapters (%d downloaded)!",
    "%d episodes downloaded for offline reading.",
    "Up to date! Offline window synced.",
    "Can't delete while offline: %s",

    // Series Details & Chapter List
    "Keep all downloaded episodes",
    "Disable auto-deleting older read chapters (>5)",
    "Download whole series",
    "Download every chapter from Ch. %s",
    "Next to read:",
    "Read Now",
    "Focus Next",
    "Newest First",
    "Oldest First",
    "NEXT UP",
    "NEXT UP TO READ",
    "READY OFFLINE",
    "Read • Offline Ready",
    "Read",
    "Unread • Downloaded Offline",
    "Unread • Tap to download & read",
    "Downloading %s...",
    "Download failed: %s",
    "Toggle Read",
    "Download Chapter",

    // Add Series Dialog
    "Add Manga Series",
    "Series Page URL",
    "Paste the main series page URL — not an individual chapter link.",
    "Popular sources to explore:",
    "Start downloading from chapter:",
    "Keep all downloaded episodes offline",
    "Download all available chapters now",
    "Add Series",
    "Analyzing series...",
    "⚠️ This link looks like an individual chapter",
    "Adding a single chapter causes sync errors. Use the main series page instead:",
    "Use Series Page Link",

    // Viewer related
    "%d pages • Offline Reader",
    "%d paragraphs • Novel Reader",
    "Mark as Read",
    "Scroll Speed",
    "Reset Zoom (%.1fx)",
    "Finish & Read Next (%s)",
    "Finish & Mark Read",
    "Downloading chapter pages for offline reading...",
    "Downloading novel text for offline reading...",
    "Previous",
    "Next",
    "Select Chapter",
    "End of %s",

    // Settings Screen
    "Settings",
    "App Language",
    "Choose between English, Portuguese, or Spanish",
    "Account & Cloud Sync",
    "Signed in as: %s",
    "Server stores only your account, reading progress, and manga URLs. Images are stored strictly offline on your device.",
    "Download & Retention Settings",
    "Download only on Wi-Fi",
    "Prevent automatic chapter downloads on mobile data",
    "Default: Keep all episodes",
    "When off, retains last 5 read & downloads next 5 unread",
    "Background Auto-Check: Active (Checks 2x/day every 12 hours & sends push notification on new chapters)",
    "Check for New Episodes Now",
    "Checking for new episodes...",
    "Membership & Downloads",
    "Yata Pro (Unlimited)",
    "14-Day Pro Trial (%d days left)",
    "Free Tier (Max %d stored)",
    "Stored chapters:",
    "(Unlimited)",
    "Bonus tickets:",
    "Rewarded videos today:",
    "Watch Video (+5 Chapters)",
    "Upgrade to Yata Pro",
    "Log Out",
    "Yata Reader Version",

    // Subscription Screen
    "Upgrade to Yata Pro",
    "The ultimate offline experience for web comics and novels",
    "Unlimited offline chapter downloads (no daily limits)",
    "100% Ad-Free across the entire app",
    "Fast background sync check every 1 hour",
    "Unlimited bookmarks (track up to 500 series)",
    "Cloud backup & multi-device reading sync",
    "Annual",
    "Monthly",
    "Subscribe Now",

    // Download Limit
    "Daily Download Limit Reached",
    "Watch Short Video (+5 Chapters)",

    // Sample Comics
    "✨ Try Sample Manga",
    "Pepper & Carrot (Demo Webcomic)",
    "Free open-source webcomic by David Revoy (CC-BY 4.0)",
    "Episode 1: The Potion of Flight",
    "Episode 2: Rainbow Potions",
    "Episode 3: The Secret Ingredients",

    // Support / Feedback Screen
    "Send Feedback",
    "Send Beta Feedback",
    "Encountered an issue or have a feature idea? Share it directly with our development team.",
    "Category",
    "🐛 Bug Report",
    "💡 Feature Idea",
    "📚 Manga Source Issue",
    "⚙️ Other",
    "Your Feedback or Issue",
    "Describe what happened, what website link had trouble, or what you'd like added...",
    "Contact Email (optional)",
    "Submit Feedback",
    "Thank you! Your feedback has been sent.",

    // Details, Sort & Settings Labels
    "Move to Top",
    "Resume Reading",
    "Page %d",
    "%d / %d",
    "System Default",
    "%d series",
    "Sort: ",
    "Latest releases",
    "Title A–Z",
    "Title Z–A",
    "NEW",
    "Full Series",
    "Keep All",
    "Last 5 / Next 5 (Start Ch.%s)",
    "App Tour",
    "Offline Storage",
    "Downloaded chapters size",
    "Clear All Offline Storage",
    "Clear Offline Storage?",
    "This will delete all downloaded manga and novel chapters from your device. Bookmarks and cloud sync remain intact.",
    "Clear Storage",
    "Support & Help Desk",
    "Open Ticket",
    "My Tickets",
    "Account Actions",
    "About",
    "Application",
    "Installed Version",
    "Checking all series for new episodes...",
    "Couldn't save option (offline): %s",

    // New User Welcome Pages
    "Skip",
    "Next",
    "Get Started",
    "Your Personal Reading Library",
    "Add your favorite manga, manhua, and webcomics from any website URL or explore our recommended sources.",
    "Read Offline Anywhere",
    "Download entire chapters with a single tap. Read on planes, subways, and off-grid without mobile data.",
    "Pinch-to-Zoom & Smart Resume",
    "Pinch up to 4.0x to inspect fine art details, auto-scroll hands-free, and pick up right where you left off."
)

/**
 * Each bundle is a positional constructor call, so a text's meaning comes only from its slot. This
 * list must keep the same count and order as EnglishStrings, following the same section comments.
 * Moving a line, or adding one while removing another, shifts every later text into the wrong
 * field, because nothing in these calls ties a text to its field except position. Repeated English
 * texts, such as the two "Upgrade to Yata Pro" entries, are separate slots; here they read
 * "Assinar Yata Pro" and "Assinar o Yata Pro", so identical wording in one language does not mean
 * two slots can be merged.
 */
val PortugueseStrings = YataStrings(
    // General UI & Auth
    "YATA READER",
    "Sincronização Offline de Mangás e Manhuas",
    "Endereço de E-mail",
    "Senha (mínimo 8 caracteres)",
    "Código de Verificação de 6 Dígitos",
    "Entrar",
    "Criar Conta",
    "Verificar e Entrar",
    "Não tem uma conta? Cadastre-se",
    "Já tem uma conta? Entrar",
    "Reenviar Código",
    "Digite o código de verificação de 6 dígitos enviado ao seu e-mail.",

    // Dashboard Tabs & Headers
    "Biblioteca",
    "Ajustes",
    "Suporte",
    "Biblioteca Offline · Apenas Wi-Fi",
    "Biblioteca Offline · Todas as Redes",
    "Voltar",
    "Fechar",
    "Cancelar",
    "Salvar",
    "Erro",

    // Empty Library
    "Sua Biblioteca Offline está Vazia",
    "Encontre uma série em qualquer site abaixo, copie a URL e adicione aqui para ler offline em qualquer lugar!",
    "Adicionar Série",
    "Adicionar Série por URL",
    "Principais Fontes Recomendadas",
    "Toque para copiar a URL e explorar séries",
    "Copiado: %s",

    // Filter & Sort
    "Todos",
    "🎨 Mangás",
    "📖 Novelas",
    "Recentes",
    "Alfabética",
    "Mais Capítulos",
    "Não Lidos",

    // Banners
    "Teste Pro de 14 Dias • %d dias restantes",
    "Assinar",
    "%d Baixados",
    "Lidos: %d / %d capítulos",

    // Series Card Details
    "%d não lidos",
    "📖 Novela",
    "🎨 Mangá",
    "%d capítulos",
    "Início Cap. %s",
    "Sincronizar Agora",
    "Excluir Série",

    // Sync Messages
    "Verificando novos capítulos...",
    "Encontrados %d novos capítulos (%d baixados)!",
    "%d episódios baixados para leitura offline.",
    "Tudo atualizado! Janela offline sincronizada.",
    "Não é possível excluir offline: %s",

    // Series Details & Chapter List
    "Manter todos os episódios baixados",
    "Desativar exclusão automática de capítulos lidos mais antigos (>5)",
    "Baixar série completa",
    "Baixar todos os capítulos a partir do Cap. %s",
    "Próximo para ler:",
    "Ler Agora",
    "Ir ao Próximo",
    "Mais Recentes",
    "Mais Antigos",
    "A SEGUIR",
    "PRÓXIMO A LER",
    "OFFLINE PRONTO",
    "Lido • Disponível Offline",
    "Lido",
    "Não lido • Baixado Offline",
    "Não lido • Toque para baixar e ler",
    "Baixando %s...",
    "Falha no download: %s",
    "Alternar Lido/Não Lido",
    "Baixar Capítulo",

    // Add Series Dialog
    "Adicionar Série de Mangá",
    "URL da Página da Série",
    "Cole o link da página principal da série — não o de um capítulo individual.",
    "Fontes populares para explorar:",
    "Começar a baixar a partir do capítulo:",
    "Manter todos os episódios offline",
    "Baixar todos os capítulos disponíveis agora",
    "Adicionar Série",
    "Analisando série...",
    "⚠️ Este link parece ser de um capítulo individual",
    "Adicionar um capítulo direto pode falhar na sincronização. Use a página da série:",
    "Usar Link da Série",

    // Viewer related
    "%d páginas • Leitor Offline",
    "%d parágrafos • Leitor de Novelas",
    "Marcar como Lido",
    "Velocidade de Rolagem",
    "Redefinir Zoom (%.1fx)",
    "Concluir e Ler Próximo (%s)",
    "Concluir e Marcar como Lido",
    "Baixando páginas do capítulo para leitura offline...",
    "Baixando texto da novela para leitura offline...",
    "Anterior",
    "Próximo",
    "Selecionar Capítulo",
    "Fim de %s",

    // Settings Screen
    "Ajustes",
    "Idioma do Aplicativo",
    "Escolha entre Inglês, Português ou Espanhol",
    "Conta e Sincronização na Nuvem",
    "Conectado como: %s",
    "O servidor armazena apenas sua conta, progresso de leitura e URLs. As imagens ficam estritamente offline no seu aparelho.",
    "Configurações de Download e Retenção",
    "Baixar apenas no Wi-Fi",
    "Evitar downloads automáticos usando dados móveis",
    "Padrão: Manter todos os episódios",
    "Quando desativado, retém os últimos 5 lidos e baixa os próximos 5 não lidos",
    "Verificação Automática em Segundo Plano: Ativa (verifica 2x ao dia a cada 12 horas e notifica novos capítulos)",
    "Verificar Novos Episódios Agora",
    "Verificando novos episódios...",
    "Plano e Downloads",
    "Yata Pro (Ilimitado)",
    "Teste Pro de 14 Dias (%d dias restantes)",
    "Plano Gratuito (Máx %d salvos)",
    "Capítulos armazenados:",
    "(Ilimitado)",
    "Tickets bônus:",
    "Vídeos premiados hoje:",
    "Assistir Vídeo (+5 Capítulos)",
    "Assinar Yata Pro",
    "Sair da Conta",
    "Versão do Yata Reader",

    // Subscription Screen
    "Assinar o Yata Pro",
    "A melhor experiência de leitura offline para mangás e novelas",
    "Downloads offline ilimitados (sem limites diários)",
    "100% Livre de Anúncios no app inteiro",
    "Verificação de novos capítulos a cada 1 hora",
    "Favoritos ilimitados (acompanhe até 500 séries)",
    "Backup na nuvem e sincronização multidispositivo",
    "Anual",
    "Mensal",
    "Assinar Agora",

    // Download Limit
    "Limite Diário de Downloads Atingido",
    "Assistir Vídeo Curto (+5 Capítulos)",

    // Sample Comics
    "✨ Experimentar Mangá de Exemplo",
    "Pepper & Carrot (Mangá de Exemplo)",
    "Webcomic livre e aberta por David Revoy (CC-BY 4.0)",
    "Episódio 1: A Poção de Voo",
    "Episódio 2: Poções do Arco-íris",
    "Episódio 3: Os Ingredientes Secretos",

    // Support / Feedback Screen
    "Send Feedback",
    "Enviar Feedback Beta",
    "Encontrou um erro ou tem uma sugestão? Envie diretamente para a equipe de desenvolvimento.",
    "Categoria",
    "🐛 Relatar Erro",
    "💡 Sugestão de Recurso",
    "📚 Problema com Fonte de Mangá",
    "⚙️ Outro",
    "Seu Feedback ou Descrição",
    "Descreva o que aconteceu, qual link teve problemas ou qual recurso gostaria de ver...",
    "E-mail de Contato (opcional)",
    "Enviar Feedback",
    "Obrigado! Seu feedback foi enviado com sucesso.",

    // Details, Sort & Settings Labels
    "Voltar ao Topo",
    "Continuar Leitura",
    "Pág. %d",
    "%d / %d",
    "Padrão do Sistema",
    "%d séries",
    "Ordenar: ",
    "Lançamentos recentes",
    "Título A–Z",
    "Título Z–A",
    "NOVO",
    "Série Completa",
    "Manter Todos",
    "Últimos 5 / Próx 5 (Início Cap.%s)",
    "Apresentação",
    "Armazenamento Offline",
    "Tamanho dos capítulos baixados",
    "Limpar Todo o Armazenamento",
    "Limpar Armazenamento Offline?",
    "Isso excluirá todos os capítulos baixados de mangás e novelas deste aparelho. Seus favoritos e sincronização continuam salvos.",
    "Limpar Armazenamento",
    "Suporte e Central de Ajuda",
    "Abrir Chamado",
    "Meus Chamados",
    "Ações da Conta",
    "Sobre",
    "Aplicativo",
    "Versão Instalada",
    "Verificando todas as séries para novos capítulos...",
    "Não foi possível salvar opção (offline): %s",

    // New User Welcome Pages
    "Pular",
    "Próximo",
    "Começar Agora",
    "Sua Biblioteca Pessoal de Mangás",
    "Adicione seus mangás, manhuas e webcomics favoritos colando o link de qualquer site ou explore fontes recomendadas.",
    "Leitura 100% Offline",
    "Baixe capítulos completos com um toque. Leia em aviões, no metrô ou onde não houver sinal sem gastar dados.",
    "Zoom por Pinça e Retomada Inteligente",
    "Amplie até 4.0x para ver cada detalhe, use rolagem automática e volte exatamente na página onde parou."
)

/**
 * Like the Portuguese bundle, this must mirror EnglishStrings slot for slot. Each slot must also
 * keep the same format specifiers in the same order as the English text, so that the same
 * arguments work whichever bundle is active. For example, "Found %d new chapters (%d downloaded)!"
 * becomes "¡Se encontraron %d nuevos capítulos (%d descargados)!", so the arguments 7 and 3 read
 * as seven new and three downloaded in both languages. Numbers written into the text, such as 14
 * days, +5 chapters, (>5), 12 hours and 4.0x, are fixed wording in all three bundles and are not
 * filled from any value.
 */
val SpanishStrings = YataStrings(
    // General UI & Auth
    "YATA READER",
    "Sincronización sin Conexión de Manga y Manhua",
    "Correo Electrónico",
    "Contraseña (mínimo 8 caracteres)",
    "Código de Verificación de 6 Dígitos",
    "Iniciar Sesión",
    "Crear Cuenta",
    "Verificar e Iniciar Sesión",
    "¿No tienes cuenta? Regístrate",
    "¿Ya tienes cuenta? Inicia sesión",
    "Reenviar Código",
    "Ingresa el código de 6 dígitos enviado a tu correo.",

    // Dashboard Tabs & Headers
    "Biblioteca",
    "Ajustes",
    "Soporte",
    "Biblioteca sin Conexión · Solo Wi-Fi",
    "Biblioteca sin Conexión · Todas las Redes",
    "Volver",
    "Cerrar",
    "Cancelar",
    "Guardar",
    "Error",

    // Empty Library
    "Tu Biblioteca sin Conexión está Vacía",
    "¡Encuentra una serie en cualquiera de los sitios recomendados abajo, copia el enlace y agrégala aquí para leer sin conexión donde quieras!",
    "Añadir Serie",
    "Añadir Serie por URL",
    "Fuentes Más Recomendadas",
    "Toca para copiar la URL y explorar series",
    "Copiado: %s",

    // Filter & Sort
    "Todos",
    "🎨 Manga",
    "📖 Novelas",
    "Recientes",
    "Alfabético",
    "Más Capítulos",
    "No Leídos",

    // Banners
    "Prueba Pro de 14 Días • %d días restantes",
    "Suscribirse",
    "%d Descargados",
    "Leídos: %d / %d capítulos",

    // Series Card Details
    "%d no leídos",
    "📖 Novela",
    "🎨 Manga",
    "%d capítulos",
    "Inicio Cap. %s",
    "Sincronizar Ahora",
    "Eliminar Serie",

    // Sync Messages
    "Buscando nuevos capítulos...",
    "¡Se encontraron %d nuevos capítulos (%d descargados)!",
    "%d episodios descargados para lectura sin conexión.",
    "¡Todo al día! Ventana sin conexión sincronizada.",
    "No se puede eliminar sin conexión: %s",

    // Series Details & Chapter List
    "Conservar todos los episodios descargados",
    "Desactivar eliminación automática de capítulos leídos más antiguos (>5)",
    "Descargar serie completa",
    "Descargar todos los capítulos a partir del Cap. %s",
    "Siguiente por leer:",
    "Leer Ahora",
    "Ir al Siguiente",
    "Más Recientes",
    "Más Antiguos",
    "SIGUIENTE",
    "SIGUIENTE POR LEER",
    "LISTO SIN CONEXIÓN",
    "Leído • Disponible sin Conexión",
    "Leído",
    "No leído • Descargado sin Conexión",
    "No leído • Toca para descargar y leer",
    "Descargando %s...",
    "Error al descargar: %s",
    "Cambiar Leído/No Leído",
    "Descargar Capítulo",

    // Add Series Dialog
    "Añadir Serie de Manga",
    "URL de la Página de la Serie",
    "Pega la página principal de la serie — no el enlace de un capítulo individual.",
    "Fuentes populares para explorar:",
    "Comenzar a descargar desde el capítulo:",
    "Conservar todos los episodios sin conexión",
    "Descargar todos los capítulos disponibles ahora",
    "Añadir Serie",
    "Analizando serie...",
    "⚠️ Este enlace parece ser de un capítulo individual",
    "Añadir un capítulo individual causa errores de sincronización. Usa la página de la serie:",
    "Usar Enlace de la Serie",

    // Viewer related
    "%d páginas • Lector sin Conexión",
    "%d párrafos • Lector de Novelas",
    "Marcar como Leído",
    "Velocidad de Desplazamiento",
    "Restablecer Zoom (%.1fx)",
    "Terminar y Leer Siguiente (%s)",
    "Terminar y Marcar como Leído",
    "Descargando páginas del capítulo para lectura sin conexión...",
    "Descargando texto de la novela para lectura sin conexión...",
    "Anterior",
    "Siguiente",
    "Seleccionar Capítulo",
    "Fin de %s",

    // Settings Screen
    "Ajustes",
    "Idioma de la Aplicación",
    "Elige entre Inglés, Portugués o Español",
    "Cuenta y Sincronización en la Nube",
    "Conectado como: %s",
    "El servidor almacena únicamente tu cuenta, progreso de lectura y enlaces de series. Las imágenes se guardan exclusivamente en tu dispositivo.",
    "Ajustes de Descarga y Retención",
    "Descargar solo por Wi-Fi",
    "Evitar descargas automáticas usando datos móviles",
    "Por defecto: Conservar todos los episodios",
    "Al desactivar, conserva los últimos 5 leídos y descarga los siguientes 5 no leídos",
    "Comprobación Automática en Segundo Plano: Activa (revisa 2x al día cada 12 horas y notifica nuevos capítulos)",
    "Buscar Nuevos Capítulos Ahora",
    "Buscando nuevos capítulos...",
    "Membresía y Descargas",
    "Yata Pro (Ilimitado)",
    "Prueba Pro de 14 Días (%d días restantes)",
    "Plan Gratuito (Máx %d guardados)",
    "Capítulos guardados:",
    "(Ilimitado)",
    "Tickets de descarga extra:",
    "Videos con recompensa hoy:",
    "Ver Video (+5 Capítulos)",
    "Mejorar a Yata Pro",
    "Cerrar Sesión",
    "Versión de Yata Reader",

    // Subscription Screen
    "Mejorar a Yata Pro",
    "La mejor experiencia sin conexión para manga y novelas web",
    "Descargas sin conexión ilimitadas (sin límites diarios)",
    "100% Sin Publicidad en toda la app",
    "Comprobación de nuevos capítulos cada 1 hora",
    "Marcadores ilimitados (sigue hasta 500 series)",
    "Copia de seguridad en la nube y sincronización multidispositivo",
    "Anual",
    "Mensual",
    "Suscribirse Ahora",

    // Download Limit
    "Límite Diario de Descargas Alcanzado",
    "Ver Video Corto (+5 Capítulos)",

    // Sample Comics
    "✨ Probar Manga de Ejemplo",
    "Pepper & Carrot (Manga de Ejemplo)",
    "Webcomic libre y abierto de David Revoy (CC-BY 4.0)",
    "Episodio 1: La Poción de Vuelo",
    "Episodio 2: Pociones de Arcoíris",
    "Episodio 3: Los Ingredientes Secretos",

    // Support / Feedback Screen
    "Send Feedback",
    "Enviar Comentarios Beta",
    "¿Encontraste un error o tienes una sugerencia? Envíala directamente a nuestro equipo de desarrollo.",
    "Categoría",
    "🐛 Reportar Error",
    "💡 Sugerencia de Función",
    "📚 Problema con Fuente de Manga",
    "⚙️ Otro",
    "Tus Comentarios o Descripción",
    "Describe lo sucedido, qué enlace tuvo problemas o qué función te gustaría agregar...",
    "Correo de Contacto (opcional)",
    "Enviar Comentarios",
    "¡Gracias! Tus comentarios han sido enviados con éxito.",

    // Details, Sort & Settings Labels
    "Ir al Principio",
    "Continuar Lectura",
    "Pág. %d",
    "%d / %d",
    "Predeterminado del Sistema",
    "%d series",
    "Ordenar: ",
    "Últimos lanzamientos",
    "Título A–Z",
    "Título Z–A",
    "NUEVO",
    "Serie Completa",
    "Guardar Todos",
    "Últimos 5 / Sig 5 (Inicio Cap.%s)",
    "Recorrido",
    "Almacenamiento sin Conexión",
    "Tamaño de capítulos descargados",
    "Borrar Todo el Almacenamiento",
    "¿Borrar Almacenamiento sin Conexión?",
    "Esto eliminará todos los capítulos descargados de tu dispositivo. Tus marcadores y sincronización se conservan.",
    "Borrar Almacenamiento",
    "Soporte y Centro de Ayuda",
    "Abrir Ticket",
    "Mis Tickets",
    "Acciones de Cuenta",
    "Acerca de",
    "Aplicación",
    "Versión Instalada",
    "Comprobando todas las series para nuevos capítulos...",
    "No se pudo guardar la opción (sin conexión): %s",

    // New User Welcome Pages
    "Omitir",
    "Siguiente",
    "Comenzar",
    "Tu Biblioteca Personal de Cómics",
    "Añade tus mangas, manhuas y cómics favoritos con un enlace de cualquier sitio web o explora fuentes recomendadas.",
    "Lectura 100% sin Conexión",
    "Descarga capítulos enteros con un solo toque. Lee en aviones, transporte o sin señal sin gastar tus datos móviles.",
    "Zoom de Pellizco y Reanudación Inteligente",
    "Amplía hasta 4.0x con tus dedos, usa desplazamiento automático y vuelve exactamente a la página donde te quedaste."
)

/**
 * compositionLocalOf takes a factory for the default value. That default is used only when a
 * composable reads LocalYataStrings.current with no CompositionLocalProvider above it. It is
 * always English and does not consult getStrings or the device locale, so showing another language
 * requires a provider that supplies the bundle returned by getStrings. Because this is
 * compositionLocalOf rather than staticCompositionLocalOf, providing a different bundle recomposes
 * only the composables that read current.
 */
val LocalYataStrings = compositionLocalOf { EnglishStrings }
