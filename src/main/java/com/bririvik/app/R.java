package com.bririvik.app;

public final class R {
  private R() {}

  public static final class bool {
    private bool() {}

    public static int barra_chiara=0x7f040002;
  }

  public static final class color {
    private color() {}

    public static int d_arancio=0x7f05002f;

    public static int d_arancio_lt=0x7f050030;

    public static int d_arancio_ombra=0x7f050031;

    public static int d_arancio_pallido=0x7f050032;

    public static int d_blu=0x7f050033;

    public static int d_blu_lt=0x7f050034;

    public static int d_blu_pallido=0x7f050035;

    public static int d_carta=0x7f050036;

    public static int d_cielo=0x7f050037;

    public static int d_ink_soft=0x7f050038;

    public static int d_interruttore_off=0x7f050039;

    public static int d_linea=0x7f05003a;

    public static int d_linea_hi=0x7f05003b;

    public static int d_navy=0x7f05003c;

    public static int d_navy_soft=0x7f05003d;

    public static int d_rosso=0x7f05003e;

    public static int d_rosso_pallido=0x7f05003f;

    public static int d_sabbia=0x7f050040;

    public static int d_scalino=0x7f050041;

    public static int d_verde=0x7f050042;

    public static int d_verde_pallido=0x7f050043;

    public static int dt_acc=0x7f05006e;

    public static int dt_acc_strong=0x7f05006f;

    public static int dt_acc_text=0x7f050070;

    public static int dt_anello=0x7f050071;

    public static int dt_bg=0x7f050072;

    public static int dt_error=0x7f050073;

    public static int dt_ink=0x7f050074;

    public static int dt_ink_mute=0x7f050075;

    public static int dt_ink_soft=0x7f050076;

    public static int dt_stato=0x7f050077;

    public static int dt_stato_bordo=0x7f050078;

    public static int dt_success=0x7f050079;

    public static int dt_surface=0x7f05007a;

    public static int dt_surface_hi=0x7f05007b;

    public static int interruttore_binario=0x7f050082;

    public static int interruttore_pallina=0x7f050083;

    public static int testo_chip_filtro=0x7f050328;

    public static int testo_chip_stile=0x7f050329;
  }

  public static final class drawable {
    private drawable() {}

    public static int barra_quota=0x7f070079;

    public static int bottone_bolla=0x7f07007a;

    public static int btn_arancio=0x7f07007b;

    public static int btn_arancio_giu=0x7f07007c;

    public static int btn_arancio_su=0x7f07007d;

    public static int bubble_idle=0x7f070086;

    public static int bubble_processing=0x7f070087;

    public static int bubble_recording=0x7f070088;

    public static int card_bg=0x7f070089;

    public static int cerchio=0x7f07008a;

    public static int chip_filtro=0x7f07008b;

    public static int chip_stile=0x7f07008c;

    public static int chip_variante=0x7f07008d;

    public static int edit_bg=0x7f070093;

    public static int finestra_bg=0x7f070094;

    public static int finestra_rail=0x7f070095;

    public static int finestra_rail_on=0x7f070096;

    public static int finestra_valore=0x7f070097;

    public static int finestra_valore_on=0x7f070098;

    public static int foglio_bg=0x7f070099;

    public static int ic_apri_fuori=0x7f07009a;

    public static int ic_cerca=0x7f0700a2;

    public static int ic_cestino=0x7f0700a3;

    public static int ic_chevron=0x7f0700a4;

    public static int ic_impostazioni=0x7f0700a7;

    public static int ic_indietro=0x7f0700a8;

    public static int ic_launcher=0x7f0700aa;

    public static int ic_mic=0x7f0700ae;

    public static int ic_piu=0x7f0700b3;

    public static int ic_stella=0x7f0700b5;

    public static int ic_stella_vuota=0x7f0700b6;

    public static int label_bg=0x7f0700b8;

    public static int logo=0x7f0700b9;

    public static int maniglia=0x7f0700c5;

    public static int mascotte_home=0x7f0700c6;

    public static int pill_conta=0x7f070104;

    public static int pill_manca=0x7f070105;

    public static int pill_pronto=0x7f070106;

    public static int sfondo_testata=0x7f070107;

    public static int tessera=0x7f070108;

    public static int tessera_giu=0x7f070109;

    public static int tessera_su=0x7f07010a;
  }

  public static final class font {
    private font() {}

    public static int nunito=0x7f080000;

    public static int nunito_variabile=0x7f080001;
  }

  public static final class id {
    private id() {}

    public static int anteprima_dizionario=0x7f09004a;

    public static int avviso_correzione_spenta=0x7f090052;

    public static int blocco_accesso=0x7f090057;

    public static int blocco_sessione=0x7f090058;

    public static int box_backtrack=0x7f09005c;

    public static int box_livello=0x7f09005d;

    public static int box_stili=0x7f09005e;

    public static int btn_access=0x7f09005f;

    public static int btn_aggiungi=0x7f090060;

    public static int btn_cloud_google=0x7f090061;

    public static int btn_cloud_login=0x7f090062;

    public static int btn_cloud_logout=0x7f090063;

    public static int btn_cloud_signup=0x7f090064;

    public static int btn_cloud_sync=0x7f090065;

    public static int btn_impostazioni=0x7f090066;

    public static int btn_indietro=0x7f090067;

    public static int btn_mic=0x7f090068;

    public static int btn_overlay=0x7f090069;

    public static int btn_salva=0x7f09006a;

    public static int campo_parola=0x7f09006c;

    public static int campo_varianti=0x7f09006d;

    public static int capo_account=0x7f09006f;

    public static int capo_aspetto=0x7f090070;

    public static int capo_bolla=0x7f090071;

    public static int capo_correzione=0x7f090072;

    public static int capo_dettatura=0x7f090073;

    public static int capo_lingua=0x7f090074;

    public static int capo_suoni=0x7f090075;

    public static int card_piano=0x7f090076;

    public static int cerca=0x7f09007c;

    public static int cloud_aiuto_password=0x7f090087;

    public static int cloud_email=0x7f090088;

    public static int cloud_email_testo=0x7f090089;

    public static int cloud_mostra_password=0x7f09008a;

    public static int cloud_password=0x7f09008b;

    public static int cloud_password2=0x7f09008c;

    public static int cloud_serve=0x7f09008d;

    public static int cloud_stato=0x7f09008e;

    public static int conta_dizionario=0x7f090092;

    public static int conta_imparate=0x7f090093;

    public static int conta_scorciatoie=0x7f090094;

    public static int conteggio=0x7f090096;

    public static int contenuto=0x7f090099;

    public static int corpo_account=0x7f09009c;

    public static int corpo_aspetto=0x7f09009d;

    public static int corpo_bolla=0x7f09009e;

    public static int corpo_correzione=0x7f09009f;

    public static int corpo_dettatura=0x7f0900a0;

    public static int corpo_lingua=0x7f0900a1;

    public static int corpo_suoni=0x7f0900a2;

    public static int editor_azione=0x7f0900c8;

    public static int editor_azione_quieta=0x7f0900c9;

    public static int editor_campo=0x7f0900ca;

    public static int editor_lista=0x7f0900cb;

    public static int editor_spiega=0x7f0900cc;

    public static int editor_titolo=0x7f0900cd;

    public static int elenco=0x7f0900cf;

    public static int fila_filtri=0x7f0900da;

    public static int fila_lingue_rapide=0x7f0900db;

    public static int fila_stili=0x7f0900dc;

    public static int foglio_titolo=0x7f0900e9;

    public static int freccia_account=0x7f0900ec;

    public static int freccia_aspetto=0x7f0900ed;

    public static int freccia_bolla=0x7f0900ee;

    public static int freccia_correzione=0x7f0900ef;

    public static int freccia_dettatura=0x7f0900f0;

    public static int freccia_lingua=0x7f0900f1;

    public static int freccia_suoni=0x7f0900f2;

    public static int group_livello=0x7f0900fa;

    public static int group_taglia=0x7f0900fb;

    public static int group_tema=0x7f0900fc;

    public static int gruppo_permessi=0x7f0900fe;

    public static int interruttore_fissa=0x7f09010d;

    public static int lettera=0x7f09011a;

    public static int lingua_rapide_stato=0x7f09011e;

    public static int livello_desc=0x7f090121;

    public static int livello_fedele=0x7f090122;

    public static int livello_normale=0x7f090123;

    public static int livello_pulito=0x7f090124;

    public static int logo_home=0x7f090125;

    public static int pallino_stato=0x7f090182;

    public static int pastiglia_stato=0x7f090189;

    public static int piano_abbonati=0x7f09018e;

    public static int piano_anello=0x7f09018f;

    public static int piano_consumo=0x7f090190;

    public static int piano_nome=0x7f090191;

    public static int piano_numero=0x7f090192;

    public static int piano_scadenza=0x7f090193;

    public static int piano_sito=0x7f090194;

    public static int piano_unita=0x7f090195;

    public static int radice=0x7f09019d;

    public static int riga_access=0x7f0901a3;

    public static int riga_apprendi=0x7f0901a4;

    public static int riga_dizionario=0x7f0901a5;

    public static int riga_imparate=0x7f0901a6;

    public static int riga_lingua_input=0x7f0901a7;

    public static int riga_lingua_output=0x7f0901a8;

    public static int riga_mic=0x7f0901a9;

    public static int riga_overlay=0x7f0901aa;

    public static int riga_scorciatoie=0x7f0901ab;

    public static int root_scroll=0x7f0901b0;

    public static int solo_qui=0x7f0901d5;

    public static int stato_correzione=0x7f0901e7;

    public static int stella=0x7f0901e8;

    public static int switch_backtrack=0x7f0901ed;

    public static int switch_proofread=0x7f0901ee;

    public static int switch_suoni=0x7f0901ef;

    public static int taglia_grande=0x7f0901fe;

    public static int taglia_media=0x7f0901ff;

    public static int taglia_piccola=0x7f090200;

    public static int tema_chiaro=0x7f090201;

    public static int tema_scuro=0x7f090202;

    public static int tema_sistema=0x7f090203;

    public static int termine=0x7f090204;

    public static int testa=0x7f090205;

    public static int testata=0x7f090206;

    public static int testo_stato=0x7f090207;

    public static int titolo_permessi=0x7f09021c;

    public static int titolo_piano=0x7f09021d;

    public static int valore_account=0x7f090232;

    public static int valore_aspetto=0x7f090233;

    public static int valore_bolla=0x7f090234;

    public static int valore_correzione=0x7f090235;

    public static int valore_dettatura=0x7f090236;

    public static int valore_lingua=0x7f090237;

    public static int valore_lingua_input=0x7f090238;

    public static int valore_lingua_output=0x7f090239;

    public static int valore_suoni=0x7f09023a;

    public static int varianti=0x7f09023b;

    public static int varianti_chips=0x7f09023c;

    public static int vuoto=0x7f090244;
  }

  public static final class layout {
    private layout() {}

    public static int activity_dizionario=0x7f0c001c;

    public static int activity_editor=0x7f0c001d;

    public static int activity_impostazioni=0x7f0c001e;

    public static int activity_main=0x7f0c001f;

    public static int foglio_termine=0x7f0c0030;

    public static int riga_lettera=0x7f0c006c;

    public static int riga_termine=0x7f0c006d;
  }

  public static final class plurals {
    private plurals() {}

    public static int diz_conteggio=0x7f0e0000;

    public static int piano_prova_giorni=0x7f0e0002;
  }

  public static final class raw {
    private raw() {}

    public static int bip_avvio=0x7f0f0000;

    public static int bip_fine=0x7f0f0001;

    public static int cristallo_avvio=0x7f0f0002;

    public static int cristallo_fine=0x7f0f0003;

    public static int digitale_avvio=0x7f0f0004;

    public static int digitale_fine=0x7f0f0005;

    public static int goccia_avvio=0x7f0f0006;

    public static int goccia_fine=0x7f0f0007;

    public static int legno_avvio=0x7f0f0008;

    public static int legno_fine=0x7f0f0009;

    public static int licenza_nunito=0x7f0f000a;
  }

  public static final class string {
    private string() {}

    public static int access_a_mano=0x7f10001b;

    public static int access_a_mano_scheda=0x7f10001c;

    public static int access_apri=0x7f10001d;

    public static int access_apri_scheda=0x7f10001e;

    public static int access_non_ora=0x7f10001f;

    public static int access_non_si_accende=0x7f100020;

    public static int access_ora_accendi=0x7f100021;

    public static int access_restrizioni=0x7f100022;

    public static int access_spiega=0x7f100023;

    public static int access_titolo=0x7f100024;

    public static int accessibility_desc=0x7f100025;

    public static int accessibility_label=0x7f100026;

    public static int app_name=0x7f100028;

    public static int bolla_dimensione=0x7f10002a;

    public static int bolla_dimensione_spiega=0x7f10002b;

    public static int bolla_grande=0x7f10002c;

    public static int bolla_media=0x7f10002d;

    public static int bolla_piccola=0x7f10002e;

    public static int btn_accedi=0x7f100035;

    public static int btn_crea_account=0x7f100036;

    public static int btn_forget=0x7f100037;

    public static int btn_google=0x7f100038;

    public static int btn_grant=0x7f100039;

    public static int btn_ho_account=0x7f10003a;

    public static int btn_learn=0x7f10003b;

    public static int btn_logout=0x7f10003c;

    public static int btn_registrati=0x7f10003d;

    public static int btn_salva=0x7f10003e;

    public static int btn_sync=0x7f10003f;

    public static int campo_email=0x7f100047;

    public static int campo_password=0x7f100048;

    public static int campo_password_conferma=0x7f100049;

    public static int cloud_connesso=0x7f10004e;

    public static int cloud_mostra_password=0x7f10004f;

    public static int cloud_non_connesso=0x7f100050;

    public static int cloud_password_minimo=0x7f100051;

    public static int cloud_serve=0x7f100052;

    public static int cloud_serve_registrazione=0x7f100053;

    public static int cloud_sincronizzato=0x7f100054;

    public static int correzione_spenta_dove=0x7f100055;

    public static int diz_aggiungi=0x7f100056;

    public static int diz_aiuto_varianti=0x7f100057;

    public static int diz_altre_varianti=0x7f100058;

    public static int diz_annulla=0x7f100059;

    public static int diz_campo_parola=0x7f10005a;

    public static int diz_campo_varianti=0x7f10005b;

    public static int diz_cerca=0x7f10005c;

    public static int diz_conteggio_fissate=0x7f10005d;

    public static int diz_conteggio_solo_qui=0x7f10005e;

    public static int diz_eliminata=0x7f10005f;

    public static int diz_filtro_preferite=0x7f100060;

    public static int diz_filtro_solo_qui=0x7f100061;

    public static int diz_filtro_tutte=0x7f100062;

    public static int diz_fissa=0x7f100063;

    public static int diz_fissata=0x7f100064;

    public static int diz_foglio_modifica=0x7f100065;

    public static int diz_foglio_nuova=0x7f100066;

    public static int diz_gia_presente=0x7f100067;

    public static int diz_indietro=0x7f100068;

    public static int diz_nessun_risultato=0x7f100069;

    public static int diz_salva=0x7f10006a;

    public static int diz_salvata=0x7f10006b;

    public static int diz_senza_varianti=0x7f10006c;

    public static int diz_serve_parola=0x7f10006d;

    public static int diz_sfissata=0x7f10006e;

    public static int diz_solo_qui_riga=0x7f10006f;

    public static int diz_titolo=0x7f100070;

    public static int diz_vuoto=0x7f100071;

    public static int diz_vuoto_fissate=0x7f100072;

    public static int diz_vuoto_solo_qui=0x7f100073;

    public static int err_email_manca=0x7f100074;

    public static int err_email_storta=0x7f100075;

    public static int err_generico=0x7f100076;

    public static int err_niente_browser=0x7f100077;

    public static int err_password_corta=0x7f100078;

    public static int err_password_diverse=0x7f100079;

    public static int err_password_manca=0x7f10007a;

    public static int gruppo_account=0x7f100080;

    public static int gruppo_aspetto=0x7f100081;

    public static int gruppo_bolla=0x7f100082;

    public static int gruppo_dettatura=0x7f100083;

    public static int gruppo_lingua=0x7f100084;

    public static int gruppo_permessi=0x7f100085;

    public static int gruppo_vocabolario=0x7f100086;

    public static int hint_backtrack=0x7f100088;

    public static int hint_livello=0x7f100089;

    public static int hint_snippets=0x7f10008a;

    public static int home_correzione_accesa=0x7f10008b;

    public static int home_correzione_livello=0x7f10008c;

    public static int home_correzione_spenta=0x7f10008d;

    public static int home_dizionario=0x7f10008e;

    public static int home_dizionario_vuoto=0x7f10008f;

    public static int home_gruppo_correzione=0x7f100090;

    public static int home_gruppo_parole=0x7f100091;

    public static int home_gruppo_piano=0x7f100092;

    public static int home_gruppo_regolazioni=0x7f100093;

    public static int home_imparate=0x7f100094;

    public static int home_imparate_stato=0x7f100095;

    public static int home_impostazioni=0x7f100096;

    public static int home_manca_account=0x7f100097;

    public static int home_manca_permessi=0x7f100098;

    public static int home_pronto=0x7f100099;

    public static int home_scorciatoie=0x7f10009a;

    public static int home_scorciatoie_stato=0x7f10009b;

    public static int home_stile_suono=0x7f10009c;

    public static int home_suoni_stato=0x7f10009d;

    public static int home_valore_spenta=0x7f10009e;

    public static int home_valore_spenti=0x7f10009f;

    public static int home_voce_suoni=0x7f1000a0;

    public static int impostazioni=0x7f1000a2;

    public static int indietro=0x7f1000a3;

    public static int label_learned=0x7f1000a5;

    public static int label_snippets=0x7f1000a6;

    public static int last_desc=0x7f1000a7;

    public static int learned_desc=0x7f1000a8;

    public static int learned_empty=0x7f1000a9;

    public static int lingua_come_parlo=0x7f1000aa;

    public static int lingua_input=0x7f1000ab;

    public static int lingua_non_disponibile=0x7f1000ac;

    public static int lingua_output=0x7f1000ad;

    public static int lingua_rapide=0x7f1000ae;

    public static int lingua_rapide_attesa=0x7f1000af;

    public static int lingua_rapide_piene=0x7f1000b0;

    public static int lingua_rapide_stato=0x7f1000b1;

    public static int lingua_sperimentali=0x7f1000b2;

    public static int lingua_supportate=0x7f1000b3;

    public static int livello_desc_fedele=0x7f1000b4;

    public static int livello_desc_normale=0x7f1000b5;

    public static int livello_desc_pulito=0x7f1000b6;

    public static int livello_fedele=0x7f1000b7;

    public static int livello_normale=0x7f1000b8;

    public static int livello_pulito=0x7f1000b9;

    public static int notif_channel=0x7f10011e;

    public static int notif_text=0x7f10011f;

    public static int notif_title=0x7f100120;

    public static int perm_access=0x7f100126;

    public static int perm_access_stato=0x7f100127;

    public static int perm_mic=0x7f100128;

    public static int perm_mic_stato=0x7f100129;

    public static int perm_overlay=0x7f10012a;

    public static int perm_overlay_stato=0x7f10012b;

    public static int piano_abbonati=0x7f10012c;

    public static int piano_accesso_fino=0x7f10012d;

    public static int piano_bloccato=0x7f10012e;

    public static int piano_business=0x7f10012f;

    public static int piano_free=0x7f100130;

    public static int piano_free_spiega=0x7f100131;

    public static int piano_illimitato=0x7f100132;

    public static int piano_minuti_finiti=0x7f100133;

    public static int piano_minuti_illimitati=0x7f100134;

    public static int piano_minuti_restano=0x7f100135;

    public static int piano_minuti_usati=0x7f100136;

    public static int piano_parole=0x7f100137;

    public static int piano_parole_restano=0x7f100138;

    public static int piano_pro=0x7f100139;

    public static int piano_prova_finita=0x7f10013a;

    public static int piano_rinnovo=0x7f10013b;

    public static int piano_scaduto=0x7f10013c;

    public static int piano_senza_tetto=0x7f10013d;

    public static int piano_trial=0x7f10013e;

    public static int piano_visita_sito=0x7f10013f;

    public static int quota_prova_finita=0x7f100140;

    public static int quota_scaduto=0x7f100141;

    public static int quota_sconosciuta=0x7f100142;

    public static int quota_serve_abbonamento=0x7f100143;

    public static int quota_tetto=0x7f100144;

    public static int quota_tetto_minuti=0x7f100145;

    public static int suono_bolla=0x7f10014d;

    public static int suono_cristallo=0x7f10014e;

    public static int suono_digitale=0x7f10014f;

    public static int suono_goccia=0x7f100150;

    public static int suono_legno=0x7f100151;

    public static int switch_backtrack=0x7f100152;

    public static int switch_proofread=0x7f100153;

    public static int switch_suoni=0x7f100154;

    public static int tema_chiaro=0x7f100155;

    public static int tema_scuro=0x7f100156;

    public static int tema_sistema=0x7f100157;

    public static int tema_spiega=0x7f100158;

    public static int tema_titolo=0x7f100159;

    public static int url_account=0x7f10015a;

    public static int url_sito=0x7f10015b;

    public static int valore_account_no=0x7f10015c;

    public static int valore_account_si=0x7f10015d;

    public static int valore_lingua_coppia=0x7f10015e;

    public static int voce_apprendi=0x7f10015f;

    public static int voce_apprendi_stato=0x7f100160;

    public static int voce_imparate=0x7f100161;

    public static int voce_scorciatoie=0x7f100162;

    public static int voce_termini=0x7f100163;
  }

  public static final class style {
    private style() {}

    public static int Azione_Grande=0x7f11000b;

    public static int Bottone_Principale=0x7f110120;

    public static int Bottone_Quieto=0x7f110121;

    public static int Campo=0x7f110122;

    public static int Divisore=0x7f110126;

    public static int Gruppo=0x7f110127;

    public static int Interruttore=0x7f110128;

    public static int Riga=0x7f11014b;

    public static int Testo_Gruppo=0x7f11019b;

    public static int Testo_Stato=0x7f11019c;

    public static int Testo_Titolo=0x7f11019d;

    public static int Testo_Voce=0x7f11019e;

    public static int Theme_BririVik=0x7f110233;
  }

  public static final class xml {
    private xml() {}

    public static int accessibility_service_config=0x7f130000;
  }
}
