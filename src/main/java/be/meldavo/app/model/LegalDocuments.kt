/*
 * Keeps the app's French terms of use and privacy policy as compile-time string constants in a
 * singleton object, so the text ships inside the build and needs no loading step. Both texts are
 * raw strings, so their line breaks and accented characters reach callers exactly as typed.
 * Changing either text means editing this source and rebuilding.
 */
package be.meldavo.app.model

/**
 * With only const members, the object holds no state, and each constant is inlined into the code
 * that reads it.
 */
object LegalDocuments {
    /**
     * The string begins and ends with a line break, because the text starts on the line after the
     * opening quotes and the closing quotes sit on their own line, so callers get a leading and
     * trailing newline unless they trim it. No trimIndent is applied, and a const val could not
     * call it, so the lines stay at column zero to avoid stray indentation.
     */
    const val terms = """
CONDITIONS GÉNÉRALES D’UTILISATION – NUMi
Version bêta Android · 12 août 2026

1. OBJET
NUMi est une application indépendante d’information et d’analyse statistique relative à Lotto et EuroMillions. Elle fournit historiques, indicateurs et outils de génération de grilles. NUMi n’organise aucun jeu, ne vend aucun ticket et n’encaisse aucune mise.

2. ABSENCE DE GARANTIE DE GAIN
Les tirages sont aléatoires. Fréquences, écarts, scores et analyses historiques ne prédisent pas avec certitude un futur tirage. Dans un tirage équitable, chaque combinaison valide conserve la même probabilité théorique.

3. VERSION BÊTA
Cette version est destinée aux tests. Certaines fonctions, données, synchronisations ou présentations peuvent être incomplètes, modifiées ou temporairement indisponibles.

4. UTILISATION RESPONSABLE
L’utilisateur reste seul responsable de sa décision de participer à un jeu et de toute somme engagée auprès d’un opérateur autorisé. NUMi ne doit pas justifier une augmentation des mises.

5. EXACTITUDE
NUMi vise des données fiables et actualisées mais ne garantit pas l’absence totale d’erreur, retard ou interruption. Les résultats officiels doivent être vérifiés auprès de l’opérateur officiel.

6. PROPRIÉTÉ INTELLECTUELLE
NUMi, son interface, son code, ses créations graphiques et contenus originaux sont protégés dans la mesure prévue par la loi. Les marques et noms de jeux de tiers restent la propriété de leurs titulaires.

7. RESPONSABILITÉ
Dans les limites autorisées par la loi, l’éditeur n’est pas responsable d’une perte liée à une décision de jeu, d’un gain non réalisé ou d’une interprétation d’une analyse.

8. DROIT APPLICABLE
Droit belge, sans préjudice des règles impératives applicables au consommateur.

9. ÉDITEUR ET CONTACT
À compléter avant publication commerciale.
"""

    /**
     * Built the same way as terms, with the same leading and trailing newlines. Raw strings still
     * interpolate, so a dollar sign followed by a name would become a template.
     */
    const val privacy = """
POLITIQUE DE CONFIDENTIALITÉ – NUMi
Version bêta Android · 12 août 2026

1. MINIMISATION
NUMi limite les données personnelles nécessaires au fonctionnement de l’application. Aucun compte NUMi n’est requis dans cette bêta.

2. DONNÉES LOCALES
Les préférences, grilles sauvegardées, données de tirage mises en cache et paramètres sont enregistrés localement sur l’appareil.

3. SCANNER DE TICKET
Le traitement OCR est effectué sur l’appareil avec ML Kit. NUMi n’envoie volontairement ni la photo complète du ticket ni le texte OCR complet dans Crashlytics.

4. DIAGNOSTIC BÊTA
Lorsque Firebase est configuré dans la build de test, Crashlytics peut recevoir des informations techniques sur les crashs, ANR et erreurs non fatales, ainsi que des marqueurs techniques nécessaires au diagnostic de l’OCR : étape de traitement, durée, taille d’image, jeu détecté et type d’échec.

5. ANALYTICS
La build Firebase peut utiliser Google Analytics afin de fournir les breadcrumbs recommandés avec Crashlytics. Aucun profil publicitaire NUMi n’est créé dans cette bêta.

6. DONNÉES DE TIRAGE
Les résultats et statistiques des jeux ne constituent pas, en eux-mêmes, des données personnelles de l’utilisateur.

7. VENTE DE DONNÉES
NUMi ne vend pas les données personnelles.

8. DROITS
Lorsque le RGPD s’applique, les droits d’accès, rectification, effacement, limitation et opposition s’exercent auprès de l’éditeur.

9. CONTACT
À compléter avant publication commerciale.
"""
}
